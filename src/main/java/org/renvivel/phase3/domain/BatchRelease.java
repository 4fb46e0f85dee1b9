package org.renvivel.phase3.domain;

/**
 * A release delivered as a whole; each one follows the batch release whose tag is one lower in
 * the same collection.
 */
public class BatchRelease extends Release {
}
