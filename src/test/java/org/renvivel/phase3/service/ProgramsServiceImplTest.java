/*
 * Checks how ProgramsServiceImpl saves releases with their datasets and files, finds them by id,
 * by name and tag, and by status and class, and updates files, processing dates and statuses in
 * the local database. setUp saves one program and one collection, both named NAME, and release()
 * attaches every release to that collection. Each test then uses its own tags and file names, so
 * the tests do not see one another's releases. dataset(), file(), names() and ids() build inputs
 * and reduce results to values that can be compared.
 */
package org.renvivel.phase3.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.stat.Statistics;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.renvivel.phase3.domain.BatchRelease;
import org.renvivel.phase3.domain.Collection;
import org.renvivel.phase3.domain.Dataset;
import org.renvivel.phase3.domain.File;
import org.renvivel.phase3.domain.Program;
import org.renvivel.phase3.domain.Release;
import org.renvivel.phase3.domain.ReleaseModificationType;
import org.renvivel.phase3.domain.ReleaseStatus;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * Releases and datasets in the local PostgreSQL (PersistenceExample's database), through
 * ProgramsServiceImpl as PersistenceExample joins it. Each run uses a program and collection of
 * its own.
 */
public class ProgramsServiceImplTest {

    /**
     * The timestamp makes the program and collection names unique per run, so lookups by NAME
     * return only this run's releases.
     */
    private static final String NAME = "TEST" + System.currentTimeMillis();

    private static PersistenceExample example;

    private static ProgramsService programs;

    /**
     * Saved before any release refers to it; every release built by release() belongs to it.
     */
    private static Collection collection;

    @BeforeClass
    public static void setUp() {
        example = new PersistenceExample();
        programs = example.getProgramsService();
        Program program = new Program();
        program.setName(NAME);
        example.getHibernateTemplate().save(program);
        collection = new Collection();
        collection.setName(NAME);
        collection.setProgram(program);
        example.getHibernateTemplate().save(collection);
    }

    @AfterClass
    public static void tearDown() {
        example.close();
    }

    /** A dataset of new files by these names, the first its main file. */
    private static Dataset dataset(String... names) {
        Dataset d = new Dataset();
        for (String name : names) {
            File f = new File();
            f.setName(name);
            d.getFiles().add(f);
        }
        // The main file is found by name among the files just added; a call with no names fails at
        // names[0].
        d.setMainFile(file(d.getFiles(), names[0]));
        return d;
    }

    /**
     * Every release starts as NEW with modification type CREATE, the state the status checks begin
     * from.
     */
    private static BatchRelease release(int tag, Dataset... datasets) {
        BatchRelease r = new BatchRelease();
        r.setCollection(collection);
        r.setTag(tag);
        r.setStatus(ReleaseStatus.NEW);
        r.setModificationType(ReleaseModificationType.CREATE);
        r.getDatasets().addAll(Arrays.asList(datasets));
        return r;
    }

    /**
     * Linear search by name; returns null when no file has that name.
     */
    private static File file(Iterable<File> files, String name) {
        for (File f : files) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * A set, so the comparison ignores the order of the files.
     */
    private static Set<String> names(List<File> files) {
        Set<String> names = new HashSet<String>();
        for (File f : files) {
            names.add(f.getName());
        }
        return names;
    }

    private static List<Integer> ids(List<Release> releases) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Release r : releases) {
            ids.add(r.getReleaseId());
        }
        return ids;
    }

    @Test
    public void savesFindsAndUpdatesAFile() throws ServiceException {
        BatchRelease saved = release(1, dataset("a.fits", "a.txt"), dataset("b.fits"));
        // saveRelease assigns the release id onto the object passed in, which is read back on the
        // next line.
        programs.saveRelease(saved);
        int id = saved.getReleaseId();

        Release byId = programs.findRelease(id);
        assertTrue(byId instanceof BatchRelease);
        assertEquals(1, byId.getTag());
        assertEquals(ReleaseStatus.NEW, byId.getStatus());
        assertEquals(ReleaseModificationType.CREATE, byId.getModificationType());
        assertEquals(NAME, byId.getCollection().getProgram().getName());
        // The same name given in both places finds the release; changing the first name finds
        // nothing.
        assertEquals(id, programs.findRelease(NAME, NAME, 1).getReleaseId());
        assertNull(programs.findRelease("other" + NAME, NAME, 1));
        // Tag 9 is never saved in this collection, so the two-argument lookup returns null.
        assertEquals(id, programs.findRelease(NAME, 1).getReleaseId());
        assertNull(programs.findRelease(NAME, 9));

        // The release is listed for NEW with BatchRelease and false, but left out when the third
        // argument is true and when only FAILED is asked for.
        assertTrue(ids(programs.findReleases(Arrays.asList(ReleaseStatus.NEW), BatchRelease.class, false)).contains(id));
        assertFalse(ids(programs.findReleases(Arrays.asList(ReleaseStatus.NEW), Release.class, true)).contains(id));
        assertFalse(ids(programs.findReleases(Arrays.asList(ReleaseStatus.FAILED), Release.class, false)).contains(id));

        // The full release carries its two datasets, and getAllFiles flattens them into three
        // files.
        Release full = programs.findFullRelease(id);
        assertEquals(2, full.getDatasets().size());
        assertEquals(new HashSet<String>(Arrays.asList("a.fits", "a.txt", "b.fits")), names(full.getAllFiles()));
        assertEquals(3, programs.numberOfFiles(id));
        assertTrue(programs.releaseContainsFile(id, "a.txt"));
        assertFalse(programs.releaseContainsFile(id, "c.fits"));
        // Only those given names that the release already holds come back: b.fits is in it, c.fits
        // is not.
        assertEquals(Arrays.asList("b.fits"),
                programs.findDuplicatedFilenames(id, new HashSet<String>(Arrays.asList("b.fits", "c.fits"))));

        // The file is changed on the loaded copy and then stored; the release is loaded afresh for
        // each check, so only a.txt may have gained a date.
        File processed = file(full.getAllFiles(), "a.txt");
        processed.setProcessingDate(new Date());
        programs.updateFile(processed);
        assertNotNull(file(programs.findFullRelease(id).getAllFiles(), "a.txt").getProcessingDate());
        assertNull(file(programs.findFullRelease(id).getAllFiles(), "a.fits").getProcessingDate());
    }

    @Test
    public void setsTheProcessingDateOfTheFilesThatHaveNone() throws ServiceException {
        Dataset d = dataset("d.fits", "d.txt", "d-done.fits");
        // getTime is compared further down because the stored dates may come back as another Date
        // class, whose equals would not match a plain Date.
        Date earlier = new Date(1000000000000L);
        file(d.getFiles(), "d-done.fits").setProcessingDate(earlier);
        BatchRelease r = release(40, d);
        BatchRelease other = release(41, dataset("o.fits"));
        programs.saveRelease(r);
        programs.saveRelease(other);

        Date date = new Date(1500000000000L);
        // Two files had no processing date and get the new one; d-done.fits keeps its earlier
        // date, and release 41 shows that no file outside this release is touched.
        assertEquals(2, programs.updateProcessingDate(r.getReleaseId(), date));
        List<File> files = programs.findFullRelease(r.getReleaseId()).getAllFiles();
        assertEquals(date.getTime(), file(files, "d.fits").getProcessingDate().getTime());
        assertEquals(date.getTime(), file(files, "d.txt").getProcessingDate().getTime());
        assertEquals(earlier.getTime(), file(files, "d-done.fits").getProcessingDate().getTime());
        assertNull(programs.findFullRelease(other.getReleaseId()).getAllFiles().get(0).getProcessingDate());
    }

    @Test
    public void nativeQueriesAndTheTimestampCloseTheirSessions() throws ServiceException {
        BatchRelease r = release(50, dataset("n.fits"));
        programs.saveRelease(r);
        // Statistics are enabled and cleared only after the save, so the counts cover just the
        // five calls below: each must open exactly one session and close it.
        Statistics stats = example.getHibernateTemplate().getSessionFactory().getStatistics();
        stats.setStatisticsEnabled(true);
        stats.clear();

        programs.findDuplicatedFilenames(r.getReleaseId(), new HashSet<String>(Arrays.asList("n.fits")));
        programs.updateProcessingDate(r.getReleaseId(), new Date());
        programs.numberOfFiles(r.getReleaseId());
        programs.releaseContainsFile(r.getReleaseId(), "n.fits");
        programs.generateUniqueTimestamp();
        stats.setStatisticsEnabled(false);
        assertEquals(5, stats.getSessionOpenCount());
        assertEquals(5, stats.getSessionCloseCount());
    }

    @Test
    public void findsThePreviousBatchRelease() throws ServiceException {
        BatchRelease first = release(10, dataset("p10.fits"));
        BatchRelease second = release(11, dataset("p11.fits"));
        programs.saveRelease(first);
        programs.saveRelease(second);

        // Tag 10 is expected as the previous release of tag 11, with the same file names; tag 10
        // itself gets none.
        BatchRelease previous = programs.findPreviousRelease(second);
        assertEquals(first.getReleaseId(), previous.getReleaseId());
        assertEquals(names(first.getAllFiles()), names(previous.getAllFiles()));
        assertNull(programs.findPreviousRelease(first));
    }

    @Test
    public void changesTheStatusOnlyFromTheStoredOne() throws ServiceException {
        BatchRelease r = release(20, dataset("s.fits"));
        programs.saveRelease(r);

        // The first change succeeds because the NEW held by r matches the stored status.
        programs.updateReleaseStatus(r, ReleaseStatus.VALIDATED);
        assertEquals(ReleaseStatus.VALIDATED, programs.findRelease(r.getReleaseId()).getStatus());
        try {
            // r still says NEW
            programs.updateReleaseStatus(r, ReleaseStatus.INGESTED);
            fail("status changed from a status not stored");
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Release status is not NEW"));
        }
        // The refused change leaves the stored status as the first change set it.
        assertEquals(ReleaseStatus.VALIDATED, programs.findRelease(r.getReleaseId()).getStatus());
    }

    @Test
    public void rollsBackAFailedSaveThroughEmptyRelease() {
        Dataset d = dataset("r.fits", "r-processed.fits");
        File processed = file(d.getFiles(), "r-processed.fits");
        processed.setProcessingDate(new Date());
        BatchRelease r = release(30, d);
        // the releases table refuses a release without status, after the dataset is saved
        r.setStatus(null);
        try {
            programs.saveRelease(r);
            fail("release without status saved");
        } catch (ServiceException expected) {
        }

        HibernateTemplate db = example.getHibernateTemplate();
        // The dataset got an id before the failure, yet neither it nor its unprocessed main file
        // is stored afterwards. The file that already had a processing date is kept, and the
        // release's dataset list is emptied.
        assertTrue(d.getDatasetId() > 0);
        assertNull(db.get(Dataset.class, d.getDatasetId()));
        assertNull(db.get(File.class, d.getMainFile().getFileId()));
        assertNotNull(db.get(File.class, processed.getFileId()));
        assertTrue(r.getDatasets().isEmpty());
    }
}
