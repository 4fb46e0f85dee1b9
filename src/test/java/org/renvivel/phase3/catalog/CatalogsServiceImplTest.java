/*
 * Tests CatalogsService against the database behind PersistenceExample. It saves a program, a
 * collection and a release, then a catalog with three columns and two associations. It finds the
 * catalog by collection name and release tag and checks that the columns and associations come
 * back. It then edits the catalog, a column and an association, updates, and reads them back. One
 * PersistenceExample is opened before all tests and closed after them.
 */
package org.renvivel.phase3.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.renvivel.phase3.catalog.domain.Association;
import org.renvivel.phase3.catalog.domain.Catalog;
import org.renvivel.phase3.catalog.domain.CatalogColumn;
import org.renvivel.phase3.catalog.domain.LinkType;
import org.renvivel.phase3.catalog.service.CatalogsService;
import org.renvivel.phase3.domain.BatchRelease;
import org.renvivel.phase3.domain.Collection;
import org.renvivel.phase3.domain.Program;
import org.renvivel.phase3.domain.ReleaseStatus;
import org.renvivel.phase3.service.PersistenceExample;
import org.renvivel.phase3.service.ServiceException;

/**
 * Catalogs in the local PostgreSQL, through CatalogsServiceImpl as PersistenceExample joins it.
 */
public class CatalogsServiceImplTest {

    /**
     * The time suffix gives each run fresh program and collection names, so rows left by earlier
     * runs neither collide nor answer findCatalog(NAME, ...).
     */
    private static final String NAME = "CATALOGS" + System.currentTimeMillis();

    private static PersistenceExample example;

    @BeforeClass
    public static void setUp() {
        example = new PersistenceExample();
    }

    @AfterClass
    public static void tearDown() {
        example.close();
    }

    /**
     * Builds a visible one-element double column; a null association leaves its association set
     * empty, as the RA column expects.
     */
    private static CatalogColumn column(String name, int position, Association assoc) {
        CatalogColumn col = new CatalogColumn();
        col.setName(name);
        col.setPosition(position);
        col.setDataType("D");
        col.setDataSize(1);
        col.setDescription(name + " column");
        col.setVisible(true);
        if (assoc != null) {
            col.getAssociations().add(assoc);
        }
        return col;
    }

    /**
     * Looks a column up by name, not by list index, so the checks hold whatever order the columns
     * come back in; null when no column has that name.
     */
    private static CatalogColumn column(Catalog cat, String name) {
        for (CatalogColumn col : cat.getColumns()) {
            if (col.getName().equals(name)) {
                return col;
            }
        }
        return null;
    }

    @Test
    public void savesUpdatesAndFindsACatalog() throws ServiceException {
        Program program = new Program();
        program.setName(NAME);
        // Saved in dependency order: the collection refers to the program and the release to the
        // collection, before the catalog refers to the release.
        example.getHibernateTemplate().save(program);
        Collection collection = new Collection();
        collection.setName(NAME);
        collection.setProgram(program);
        example.getHibernateTemplate().save(collection);
        BatchRelease release = new BatchRelease();
        release.setCollection(collection);
        // Tag 3 is the key findCatalog uses below; tag 4 is never saved, so that lookup must
        // return null.
        release.setTag(3);
        release.setStatus(ReleaseStatus.NEW);
        example.getProgramsService().saveRelease(release);

        Association toCatalog = new Association();
        toCatalog.setLinkType(LinkType.CATALOG);
        toCatalog.setToColumnName("ID");
        // The TXP3R keyword is changed in the update below, to show that the association keyword
        // map is written back.
        toCatalog.getAssocKeywords().put("TXP3C", "other");
        toCatalog.getAssocKeywords().put("TXP3R", "1");
        Association toFile = new Association();
        toFile.setLinkType(LinkType.ARCFILE);
        Catalog cat = new Catalog();
        cat.setRelease(release);
        cat.setReference("ref");
        cat.setNumberOfColumns(3);
        cat.setNumberOfRows(42L);
        cat.setStartOfObservations(55000.0);
        cat.setEndOfObservations(55001.0);
        cat.setSkySolidAngle(1.5);
        cat.setCreationDate(Timestamp.valueOf("2011-08-30 00:00:00"));
        cat.setFilters(Arrays.asList("J", "H"));
        cat.setProgramIds(Arrays.asList("080.A-0001(A)"));
        List<CatalogColumn> columns = new ArrayList<CatalogColumn>();
        columns.add(column("ID", 1, toCatalog));
        columns.add(column("RA", 2, null));
        columns.add(column("FILE", 3, toFile));
        cat.setColumns(columns);

        CatalogsService catalogs = example.getCatalogsService();
        catalogs.saveCatalog(cat);
        // saveCatalog must set a positive id on the object it was given.
        assertTrue(cat.getId() > 0);

        Catalog found = catalogs.findCatalog(NAME, 3);
        assertEquals(cat.getId(), found.getId());
        assertEquals(release.getReleaseId(), found.getRelease().getReleaseId());
        assertEquals(Arrays.asList("J", "H"), found.getFilters());
        // List equality compares element by element in order, so the found columns must come back
        // in saved order and equal by CatalogColumn.equals.
        assertEquals(columns, found.getColumns());
        // Each association must come back only on the column it was added to.
        assertEquals(new HashSet<Association>(Arrays.asList(toCatalog)), column(found, "ID").getAssociations());
        assertEquals(new HashSet<Association>(Arrays.asList(toFile)), column(found, "FILE").getAssociations());
        assertTrue(column(found, "RA").getAssociations().isEmpty());
        assertNull(catalogs.findCatalog(NAME, 4));

        found.setReference("new ref");
        column(found, "RA").setDescription("right ascension");
        // ID holds exactly one association, so next() yields the loaded copy of toCatalog.
        Association foundToCatalog = column(found, "ID").getAssociations().iterator().next();
        foundToCatalog.setDescription("identifier");
        foundToCatalog.getAssocKeywords().put("TXP3R", "2");
        // The update must carry edits to the catalog, to a column, and to an association and its
        // keyword map; the fresh lookup below checks each of them.
        catalogs.updateCatalog(found);

        Catalog updated = catalogs.findCatalog(NAME, 3);
        assertEquals("new ref", updated.getReference());
        assertEquals("right ascension", column(updated, "RA").getDescription());
        Association updatedToCatalog = column(updated, "ID").getAssociations().iterator().next();
        assertEquals("identifier", updatedToCatalog.getDescription());
        assertEquals("2", updatedToCatalog.getAssocKeywords().get("TXP3R"));
    }
}
