/*
 * Checks, against the local database, how the programs service sets the compression of archive
 * rows, tells known archive ids from unknown ones, and issues unique timestamps and archive file
 * names. One PersistenceExample per class supplies the service and the Hibernate template, and it
 * is closed after all tests. archived() saves an NgasFile row and returns an unsaved File that
 * points at it by archive id. compression() reads that row back after the service has run.
 */
package org.renvivel.phase3.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.renvivel.phase3.dao.UniqueTimestampGeneratorSystem;
import org.renvivel.phase3.domain.BatchRelease;
import org.renvivel.phase3.domain.Dataset;
import org.renvivel.phase3.domain.File;
import org.renvivel.phase3.domain.NgasFile;

/**
 * Archive files and identifiers, through ProgramsServiceImpl as PersistenceExample joins it on the
 * local PostgreSQL.
 */
public class ArchiveFilesAndIdentifiersTest {

    /**
     * Shared by all tests; it owns the service, the template and their connection, and must
     * outlive every test until tearDown closes it.
     */
    private static PersistenceExample example;

    private static ProgramsServiceImpl programs;

    @BeforeClass
    public static void setUp() {
        example = new PersistenceExample();
        programs = example.getProgramsService();
    }

    @AfterClass
    public static void tearDown() {
        example.close();
    }

    /**
     * Only the NgasFile row is saved, so that the service finds a row to update; the returned File
     * stays in memory and reaches the service only through the dataset it is added to.
     */
    private static File archived(String name, String archiveId) {
        NgasFile ngas = new NgasFile();
        ngas.setFile_id(archiveId);
        example.getHibernateTemplate().save(ngas);
        File f = new File();
        f.setName(name);
        f.setArchiveId(archiveId);
        return f;
    }

    /**
     * Loads the row again by its archive id, so the value seen is the one stored by
     * updateNGASInformation.
     */
    private static String compression(String archiveId) {
        return ((NgasFile) example.getHibernateTemplate().get(NgasFile.class, archiveId)).getCompression();
    }

    @Test
    public void setsTheCompressionOfFitsFzFilesOnly() throws ServiceException {
        // The current time in milliseconds keeps this run's archive ids apart from rows that
        // earlier runs left in the database.
        String prefix = "ADP.test" + System.currentTimeMillis();
        Dataset d = new Dataset();
        d.getFiles().add(archived("c.fits.fz", prefix + "-1"));
        d.getFiles().add(archived("c.fits", prefix + "-2"));
        BatchRelease r = new BatchRelease();
        r.getDatasets().add(d);

        // Only the .fits.fz file is expected to get "fitscompress"; the plain .fits row keeps a
        // null compression. The -2 row is valid merely because it exists, while -3 was never
        // saved.
        programs.updateNGASInformation(r);
        assertEquals("fitscompress", compression(prefix + "-1"));
        assertNull(compression(prefix + "-2"));
        assertTrue(programs.isValidArchiveId(prefix + "-2"));
        assertFalse(programs.isValidArchiveId(prefix + "-3"));
    }

    @Test
    public void bothGeneratorsGiveDistinctTimestamps() throws ServiceException {
        // A second service with the system generator, so that both the generator
        // PersistenceExample sets up and this one are checked by the same loop.
        ProgramsServiceImpl system = new ProgramsServiceImpl();
        system.setUniqueTimestampGenerator(new UniqueTimestampGeneratorSystem());
        for (ProgramsService service : new ProgramsService[] {programs, system}) {
            Set<Timestamp> given = new HashSet<Timestamp>();
            for (int i = 0; i < 20; i++) {
                // HashSet.add returns false on a repeat, so any duplicate among the 20 stamps
                // fails the assertion.
                assertTrue(given.add(service.generateUniqueTimestamp()));
            }
        }
    }

    @Test
    public void threadsOfTheSystemGeneratorGetDistinctTimestamps() throws Exception {
        // Four threads add at once, so the set must be synchronized; the counter needs no lock.
        final Set<Timestamp> given = Collections.synchronizedSet(new HashSet<Timestamp>());
        final AtomicInteger repeated = new AtomicInteger();
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread() {
                public void run() {
                    // Each thread has its own generator, so the 400 stamps must stay distinct
                    // across instances and not only within one.
                    UniqueTimestampGeneratorSystem generator = new UniqueTimestampGeneratorSystem();
                    for (int i = 0; i < 100; i++) {
                        try {
                            if (!given.add(generator.generate())) {
                                repeated.incrementAndGet();
                            }
                        } catch (Exception e) {
                            // An exception counts as a repeat, since a failure thrown inside
                            // another thread would otherwise never reach JUnit.
                            repeated.incrementAndGet();
                        }
                    }
                }
            });
        }
        // All threads start before any is joined, so the generators really run at the same time.
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, repeated.get());
    }

    @Test
    public void namesArchiveFilesByTheTimestamp() throws ServiceException {
        String name = programs.generateArchiveFileName();
        // The name is "ADP." followed by a timestamp to the millisecond; two calls in a row must
        // still differ, so naming cannot repeat a timestamp within one millisecond.
        assertTrue(name, name.matches("ADP\\.\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertNotEquals(name, programs.generateArchiveFileName());
    }
}
