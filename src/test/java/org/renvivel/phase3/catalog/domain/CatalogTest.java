/*
 * Tests Catalog without a database. Each test writes a small FITS file with TestFits: a primary
 * header of PRIMARY cards and an empty PHASE3CATALOG table of the given columns and column cards.
 * It then reads the file with Catalog.fromFitsFile and checks the result. The cases cover headers,
 * columns and associations; equality of two reads of one file; refusal of a CATALOG link without
 * TXCTY; and the added hidden columns with the generated table statement.
 */
package org.renvivel.phase3.catalog.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.phase3.domain.Constants;
import org.renvivel.phase3.validator.TestFits;

/**
 * The catalog job on its own: a FITS catalog read into a Catalog, its refusals, and the table
 * statement of the catalog with its added columns.
 */
public class CatalogTest {

    /**
     * A new folder for each test, removed afterwards, so every test writes its own cat.fits.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Name and TFORM pairs; TILE (20A) and ORIG (30A) are the linked columns 4 and 5 of
     * COLUMN_CARDS.
     */
    private static final String[][] COLUMNS = {{"ID", "J"}, {"RA", "D"}, {"DEC", "D"}, {"TILE", "20A"},
        {"ORIG", "30A"}};

    /**
     * FILTER and PROG_ID are MULTI with numbered FILTERn and PROGIDn cards, whose values the tests
     * expect as the filter and programme lists.
     */
    private static final String[] PRIMARY = {"PRODCATG='SCIENCE.CATALOG'", "REFERENC='2020A&A...1A'",
        "DATE='2021-03-04'", "MJD-OBS=58000.5", "FILTER='MULTI'", "FILTER1='J'", "FILTER2='Ks'",
        "PROG_ID='MULTI'", "PROGID1='1.A-0001'", "PROGID2='2.B-0002'"};

    /**
     * The index n of each card names column n of COLUMNS: column 1 is the identifier, column 2 is
     * indexed and has a unit, column 4 is a CATALOG link with TXCTY, and column 5 is an ORIGFILE
     * link.
     */
    private static final String[] COLUMN_CARDS = {"TCOMM1='identifier'", "TUCD1='meta.id;meta.main'",
        "TCOMM2='right ascension'", "TUCD2='pos.eq.ra;meta.main'", "TUNIT2='deg'", "TINDX2='T'",
        "TCOMM3='declination'", "TUCD3='pos.eq.dec;meta.main'", "TCOMM4='tile'", "TXLNK4='CATALOG'",
        "TXCTY4='TILE_ID'", "TXP3C4='COLL'", "TXP3R4='DR1'", "TCOMM5='original file'", "TXLNK5='ORIGFILE'",
        "TXP3C5='COLL'", "TXP3R5='DR1'"};

    /**
     * Always writes cat.fits in the test folder, so a second call within one test overwrites the
     * first file.
     */
    private File catalog(String[][] columns, String... columnCards) throws Exception {
        return TestFits.write(new File(tmp.getRoot(), "cat.fits"), TestFits.primary(PRIMARY),
                TestFits.emptyTable("PHASE3CATALOG", columns, columnCards));
    }

    @Test
    public void fromFitsFileReadsTheHeadersColumnsAndAssociations() throws Exception {
        // ID, marked meta.id;meta.main, is expected to be both identifier and indexed without a
        // TINDX card. RA is expected to be indexed by TINDX2='T', and DEC to be neither.
        Catalog cat = Catalog.fromFitsFile(catalog(COLUMNS, COLUMN_CARDS).getPath(), true);

        assertEquals("2020A&A...1A", cat.getReference());
        assertEquals(58000.5, cat.getStartOfObservations(), 0);
        assertEquals(Arrays.asList("J", "Ks"), cat.getFilters());
        assertEquals(Arrays.asList("1.A-0001", "2.B-0002"), cat.getProgramIds());
        assertTrue(cat.getAcknowledgmentPolicy().endsWith("programme ID(s) 1.A-0001, 2.B-0002"));
        assertEquals(5, cat.getNumberOfColumns());

        List<CatalogColumn> cols = cat.getColumns();
        assertEquals(5, cols.size());
        CatalogColumn id = cols.get(0);
        assertEquals("ID", id.getName());
        assertEquals(1, id.getPosition());
        assertEquals("J", id.getDataType());
        assertTrue(id.isIdentifierColumn());
        assertTrue(id.isIndexedColumn());
        CatalogColumn ra = cols.get(1);
        assertFalse(ra.isIdentifierColumn());
        assertTrue(ra.isIndexedColumn());
        assertEquals("deg", ra.getPhysicalUnit());
        assertFalse(cols.get(2).isIndexedColumn());
        // TFORM 20A gives a data size of 20.
        assertEquals(20, (int) cols.get(3).getDataSize());

        // Column 4 holds a single association, which next() returns.
        Association link = cols.get(3).getAssociations().iterator().next();
        assertEquals(LinkType.CATALOG, link.getLinkType());
        assertEquals("TILE_ID", link.getToColumnName());
        assertEquals("COLL", link.getAssocKeywords().get("TXP3C"));
        assertEquals("DR1", link.getAssocKeywords().get("TXP3R"));
        Association orig = cols.get(4).getAssociations().iterator().next();
        assertEquals(LinkType.ORIGFILE, orig.getLinkType());
        assertEquals("original file", orig.getDescription());
        // Column 1 has no TXLNK card, so it gets no association.
        assertTrue(cols.get(0).getAssociations().isEmpty());
    }

    @Test
    public void catalogsReadFromOneFileAreEqualWithoutRowCountOrObservationEnd() throws Exception {
        // Both reads use the same path; the file is rewritten in between with the same content.
        Catalog first = Catalog.fromFitsFile(catalog(COLUMNS, COLUMN_CARDS).getPath(), true);
        Catalog second = Catalog.fromFitsFile(catalog(COLUMNS, COLUMN_CARDS).getPath(), true);

        assertEquals(first, second);
        // Equal catalogs must also hash alike.
        assertEquals(first.hashCode(), second.hashCode());
    }

    @Test
    public void fromFitsFileRefusesACatalogLinkWithoutTxcty() throws Exception {
        // Column 2 links to CATALOG but has no TXCTY2 card.
        String[][] link = {{"ID", "J"}, {"TILE", "20A"}};
        try {
            Catalog.fromFitsFile(catalog(link, "TCOMM1='identifier'", "TCOMM2='tile'", "TXLNK2='CATALOG'",
                    "TXP3C2='COLL'", "TXP3R2='DR1'").getPath(), true);
            fail("a CATALOG link without TXCTY was accepted");
        } catch (java.text.ParseException e) {
            // The message must end with the link's keywords in the order TXCTY, TXP3C, TXP3R, with
            // the missing one shown as null.
            assertTrue(e.getMessage(), e.getMessage().endsWith("TXCTY2=null, TXP3C2=COLL, TXP3R2=DR1"));
        }
    }

    @Test
    public void addedColumnsAndTheCreateTableStatement() throws Exception {
        String[][] columns = {{"ID", "J"}, {"RA", "D"}, {"DEC", "D"}, {"NAME", "12A"}};
        Catalog cat = Catalog.fromFitsFile(catalog(columns, "TCOMM1='id'", "TUCD1='meta.id;meta.main'",
                "TCOMM2='ra'", "TUCD2='pos.eq.ra;meta.main'", "TCOMM3='dec'", "TUCD3='pos.eq.dec;meta.main'",
                "TCOMM4='name'", "TINDX4='T'").getPath(), false);
        cat.setSchemaName("cat");
        cat.setTableName("dr1");

        // The spatial and filename columns are appended after the four read columns.
        cat.addSpatialColumns();
        cat.addFilenameColumn();

        List<CatalogColumn> cols = cat.getColumns();
        assertEquals(9, cols.size());
        // List indices 4 to 8 hold positions 5 to 9, because the list counts from zero and
        // positions from one.
        String[] names = {"_cx", "_cy", "_cz", "_htm20", "_catalog_filename"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], cols.get(4 + i).getName());
            assertEquals(5 + i, cols.get(4 + i).getPosition());
            assertFalse(cols.get(4 + i).getVisible());
        }
        // The filename column at index 8 takes its target length from MAX_FILENAME_LENGTH, which
        // also sets its char width in the statement.
        assertEquals(Constants.MAX_FILENAME_LENGTH, (int) cols.get(8).getTargetLength());
        assertEquals("char", CatalogColumn.fitsType2DbType("12A"));

        int n = Constants.MAX_FILENAME_LENGTH;
        // In the expected statement, J becomes int NOT NULL and the primary key, D becomes
        // numeric(30,15), 12A becomes char(12), and every other column gets IQ UNIQUE(255). The
        // argument fills the IN clause. Beside the _htm20 HG index, indexes are made for ID and
        // for NAME, the latter from its TINDX card, but not for RA or DEC, whose cards here carry
        // no TINDX. A select grant closes the statement.
        assertEquals("CREATE TABLE cat.dr1 (\n"
                + "\"ID\"\tint NOT NULL,\n"
                + "\"RA\"\tnumeric(30,15) NULL IQ UNIQUE(255),\n"
                + "\"DEC\"\tnumeric(30,15) NULL IQ UNIQUE(255),\n"
                + "\"NAME\"\tchar(12) NULL IQ UNIQUE(255),\n"
                + "\"_cx\"\tdouble NULL IQ UNIQUE(255),\n"
                + "\"_cy\"\tdouble NULL IQ UNIQUE(255),\n"
                + "\"_cz\"\tdouble NULL IQ UNIQUE(255),\n"
                + "\"_htm20\"\tnumeric(15,0) NULL IQ UNIQUE(255),\n"
                + "\"_catalog_filename\"\tchar(" + n + ") NULL IQ UNIQUE(255),\n"
                + "CONSTRAINT dr1_PK PRIMARY KEY (\"ID\")\n"
                + ") IN \"space\"\n\n"
                + "CREATE HG INDEX htm20_hg on cat.dr1(_htm20)\n"
                + "CREATE [HG,HNG,LF] INDEX \"ID_[hg,hng,lf]\" on cat.dr1(\"ID\")\n"
                + "CREATE [HG,HNG,LF] INDEX \"NAME_[hg,hng,lf]\" on cat.dr1(\"NAME\")\n"
                + "\nGRANT SELECT ON cat.dr1 to cat_web\n", cat.toCreateTableStatement("space"));
    }
}
