/*
 * Builds one Hibernate SessionFactory from the classpath configuration, replacing only its
 * connection URL and adding an SQL interceptor, and gives a single HibernateTemplate to every DAO
 * it creates. The release, file, archive-file and timestamp DAOs, plus a DatasetsServiceImpl over
 * the dataset DAO, go into ProgramsServiceImpl; the catalog, column and association DAOs go into
 * CatalogsServiceImpl. Callers take the services or the template from the getters and call close
 * when done. main shows the order the calls need: the program and collection saved through the
 * template, then a release naming that collection saved through the programs service, then read
 * back by its id.
 */
package org.renvivel.phase3.service;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.renvivel.phase3.catalog.dao.AssociationDAOHibernate;
import org.renvivel.phase3.catalog.dao.CatalogColumnDAOHibernate;
import org.renvivel.phase3.catalog.dao.CatalogDAOHibernate;
import org.renvivel.phase3.catalog.service.CatalogsServiceImpl;
import org.renvivel.phase3.dao.DatasetDAOHibernate;
import org.renvivel.phase3.dao.FileDAOHibernate;
import org.renvivel.phase3.dao.NgasFileDAOHibernate;
import org.renvivel.phase3.dao.ReleaseDAOHibernate;
import org.renvivel.phase3.dao.UniqueTimestampGeneratorHibernate;
import org.renvivel.phase3.domain.BatchRelease;
import org.renvivel.phase3.domain.Collection;
import org.renvivel.phase3.domain.Dataset;
import org.renvivel.phase3.domain.File;
import org.renvivel.phase3.domain.Program;
import org.renvivel.phase3.domain.Release;
import org.renvivel.phase3.domain.ReleaseModificationType;
import org.renvivel.phase3.domain.ReleaseStatus;
import org.renvivel.phase3.stubs.OriginalDialectSqlInterceptor;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * Joins the persistence layer as its callers do: the SessionFactory from hibernate.cfg.xml and
 * its mappings, with the SQL interceptor of the database stand-in, one HibernateTemplate on it,
 * and the DAOs set into ProgramsServiceImpl, DatasetsServiceImpl and CatalogsServiceImpl. The
 * database is the one at the JDBC URL of the system property phase3.db.url, by default the local
 * PostgreSQL of .ci/pg.
 *
 * Its main saves a release of one dataset with two files and finds it again.
 */
public class PersistenceExample {

    public static final String DB_URL_PROPERTY = "phase3.db.url";

    public static final String DEFAULT_DB_URL = "jdbc:postgresql://127.0.0.1:55432/phase3";

    private static final Logger logger = Logger.getLogger(PersistenceExample.class);

    private final SessionFactory sessionFactory;

    private final HibernateTemplate hibernateTemplate;

    private final ProgramsServiceImpl programsService = new ProgramsServiceImpl();

    private final CatalogsServiceImpl catalogsService = new CatalogsServiceImpl();

    public PersistenceExample() {
        // The default applies only when the property is absent; a set value, even empty, is used
        // as given.
        String url = System.getProperty(DB_URL_PROPERTY, DEFAULT_DB_URL);
        logger.info("Connecting to " + url);
        // configure reads hibernate.cfg.xml, and the URL set after it overrides the one in that
        // file before the factory is built.
        sessionFactory = new Configuration().configure().setProperty(Environment.URL, url)
                .setInterceptor(new OriginalDialectSqlInterceptor()).buildSessionFactory();
        // Every DAO below gets this same template, so they all work on one factory.
        hibernateTemplate = new HibernateTemplate(sessionFactory);

        DatasetDAOHibernate datasetDAO = new DatasetDAOHibernate();
        datasetDAO.setHibernateTemplate(hibernateTemplate);
        // The dataset DAO reaches ProgramsServiceImpl only through this service.
        DatasetsServiceImpl datasetsService = new DatasetsServiceImpl();
        datasetsService.setDatasetDAO(datasetDAO);

        ReleaseDAOHibernate releaseDAO = new ReleaseDAOHibernate();
        releaseDAO.setHibernateTemplate(hibernateTemplate);
        FileDAOHibernate fileDAO = new FileDAOHibernate();
        fileDAO.setHibernateTemplate(hibernateTemplate);
        NgasFileDAOHibernate ngasFileDAO = new NgasFileDAOHibernate();
        ngasFileDAO.setHibernateTemplate(hibernateTemplate);
        UniqueTimestampGeneratorHibernate timestampGenerator = new UniqueTimestampGeneratorHibernate();
        timestampGenerator.setHibernateTemplate(hibernateTemplate);
        // The services are fields, so the getters hand out these instances wired here.
        programsService.setReleaseDAO(releaseDAO);
        programsService.setDatasetsService(datasetsService);
        programsService.setFileDAO(fileDAO);
        programsService.setNgasFileDAO(ngasFileDAO);
        programsService.setUniqueTimestampGenerator(timestampGenerator);

        CatalogDAOHibernate catalogDAO = new CatalogDAOHibernate();
        catalogDAO.setHibernateTemplate(hibernateTemplate);
        CatalogColumnDAOHibernate catalogColumnDAO = new CatalogColumnDAOHibernate();
        catalogColumnDAO.setHibernateTemplate(hibernateTemplate);
        AssociationDAOHibernate associationDAO = new AssociationDAOHibernate();
        associationDAO.setHibernateTemplate(hibernateTemplate);
        catalogsService.setCatalogDAO(catalogDAO);
        catalogsService.setCatalogColumnDAO(catalogColumnDAO);
        catalogsService.setAssociationDAO(associationDAO);
    }

    /**
     * For what no DAO covers, such as the programs and collections the archive keeps.
     */
    public HibernateTemplate getHibernateTemplate() {
        // Saves through it skip the services, as main does for the program and collection.
        return hibernateTemplate;
    }

    public ProgramsServiceImpl getProgramsService() {
        return programsService;
    }

    public CatalogsServiceImpl getCatalogsService() {
        return catalogsService;
    }

    public void close() {
        // After this the template and the services built on it can no longer open sessions.
        sessionFactory.close();
    }

    public static void main(String[] args) throws ServiceException {
        BasicConfigurator.configure();
        // The root level WARN also hides the "Connecting to" info message of the constructor,
        // since this class's logger inherits it.
        Logger.getRootLogger().setLevel(Level.WARN);
        PersistenceExample example = new PersistenceExample();
        try {
            // The program and its collection are the archive's; saved here to have some.
            Program program = new Program();
            program.setName("EXAMPLE");
            // Saved before the collection, so that the collection refers to a persisted program.
            example.getHibernateTemplate().save(program);
            Collection collection = new Collection();
            collection.setName("EXAMPLE");
            collection.setProgram(program);
            example.getHibernateTemplate().save(collection);

            ProgramsService programs = example.getProgramsService();
            Dataset dataset = new Dataset();
            // The first name becomes the main file: example.fits is main, and the dataset holds
            // both files.
            for (String name : new String[] {"example.fits", "example.txt"}) {
                File file = new File();
                file.setName(name);
                file.setArchiveId(programs.generateArchiveFileName());
                dataset.getFiles().add(file);
                // Dataset equality and hash go by the main file, so it is set here, before the
                // dataset enters the release's HashSet at 650.
                if (dataset.getMainFile() == null) {
                    dataset.setMainFile(file);
                }
            }
            BatchRelease release = new BatchRelease();
            release.setCollection(collection);
            release.setTag(1);
            release.setStatus(ReleaseStatus.NEW);
            release.setModificationType(ReleaseModificationType.CREATE);
            release.getDatasets().add(dataset);
            // Saving the dataset saves its new files too; the id read on the next line comes from
            // this save.
            programs.saveRelease(release);

            // getAllFiles walks the datasets after this lookup returns, so they must come back
            // loaded with the release.
            Release found = programs.findFullRelease(release.getReleaseId());
            System.out.println("Saved and found " + found);
            // A file in two datasets would be printed twice; here each of the two files prints
            // once.
            for (File f : found.getAllFiles()) {
                System.out.println("  file " + f);
            }
        } finally {
            // Closes the factory even when saving or finding throws ServiceException.
            example.close();
        }
    }
}
