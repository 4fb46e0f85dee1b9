package org.renvivel.phase3.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.renvivel.phase3.domain.BatchRelease;
import org.renvivel.phase3.domain.Dataset;
import org.renvivel.phase3.domain.File;
import org.renvivel.phase3.domain.Release;
import org.renvivel.phase3.domain.ReleaseStatus;
import org.renvivel.phase3.domain.StreamRelease;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.DataAccessUtils;

/**
 * Hibernate based implementation of the ReleaseDAO interface.
 */
public class ReleaseDAOHibernate extends HibernateDAO<Release> implements ReleaseDAO {

    /**
     * Retrieve the releases that have the specified <code>status</code>.
     * Be aware that the Hibernate session has to be active when this method is called in order
     * to allow lazy fetching of the datasets associations.
     *
     * @param statuses the status of the releases to be retrieved
     * @return the releases with the given status
     * @throws DAOException on database access problems
     */
    @SuppressWarnings("unchecked")
    public List<Release> find(List<ReleaseStatus> statuses, Class type, boolean internal) throws DAOException {
        try {
            // type selects the Release subclass to query. DISTINCT_ROOT_ENTITY collapses the
            // duplicate roots produced by the joins. Datasets and files are fetched by later
            // selects, so the session must still be open when they are read.
            DetachedCriteria criteria = DetachedCriteria.forClass(type)
                    .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                    .setFetchMode("collection", FetchMode.JOIN)
                    .setFetchMode("collection.program", FetchMode.JOIN)
                    .setFetchMode("datasets", FetchMode.SELECT)
                    .setFetchMode("datasets.files", FetchMode.SELECT)
                    .add(Restrictions.in("status", statuses))
                    .createCriteria("collection.program").add(Restrictions.eq("internal", internal));

            return getHibernateTemplate().findByCriteria(criteria);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        } catch (Exception e) {
            throw new DAOException(e);
        }
    }

    public Release find(int id) throws DAOException {
        try {
            // get returns null when no release has this id.
            return getHibernateTemplate().get(Release.class, id);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        } catch (Exception e) {
            throw new DAOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public Release findFull(int id) throws DAOException {
        // All four associations are join-fetched, so the result can be used outside the session.
        // The query returns one row per dataset-file pair, and DISTINCT_ROOT_ENTITY reduces these
        // to one release.
        try {
            //Fetch only the collection, program and datasets (and associate files)
            DetachedCriteria criteria = DetachedCriteria.forClass(Release.class)
                    .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
                    .setFetchMode("collection", FetchMode.JOIN)
                    .setFetchMode("collection.program", FetchMode.JOIN)
                    .setFetchMode("datasets", FetchMode.JOIN)
                    .setFetchMode("datasets.files", FetchMode.JOIN)
                    .add(Restrictions.idEq(id));
            List<Release> res = getHibernateTemplate().findByCriteria(criteria);
            // uniqueResult returns null for no match. It throws
            // IncorrectResultSizeDataAccessException, wrapped below, for more than one distinct
            // release.
            return DataAccessUtils.uniqueResult(res);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        } catch (Exception e) {
            throw new DAOException(e);
        }

    }

    @SuppressWarnings("unchecked")
    public Release find(String programName, String collectionName, int releaseTag) throws DAOException {
        try {
            // A release is matched by tag, collection name and program name. Each nested
            // createCriteria scopes the next name restriction.
            DetachedCriteria criteria = DetachedCriteria.forClass(Release.class)
                    .setFetchMode("collection", FetchMode.JOIN)
                    .setFetchMode("collection.program", FetchMode.JOIN)
                    .setFetchMode("datasets", FetchMode.SELECT)
                    .setFetchMode("datasets.files", FetchMode.SELECT)
                    .add(Restrictions.eq("tag", releaseTag))
                    .createCriteria("collection").add(Restrictions.eq("name", collectionName))
                    .createCriteria("program").add(Restrictions.eq("name", programName));
            List<Release> res = getHibernateTemplate().findByCriteria(criteria);
            return DataAccessUtils.uniqueResult(res);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        } catch (Exception e) {
            throw new DAOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public Release find(String collectionName, int releaseTag) throws DAOException {
        try {
            // Program is not part of the match, so two releases with the same tag and collection
            // name make uniqueResult throw.
            DetachedCriteria criteria = DetachedCriteria.forClass(Release.class)
                    .setFetchMode("collection", FetchMode.JOIN)
                    .add(Restrictions.eq("tag", releaseTag))
                    .createCriteria("collection").add(Restrictions.eq("name", collectionName));
            List<Release> res = getHibernateTemplate().findByCriteria(criteria);
            return DataAccessUtils.uniqueResult(res);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        } catch (Exception e) {
            throw new DAOException(e);
        }
    }


    /**
     * Update the status of the specified release
     *
     * @param releaseId the <code>Release</code> identifier
     * @param oldStatus the expected current status of the <code>Release</code> (for security)
     * @param newStatus the target status for the <code>Release</code>
     * @throws DAOException for database problems or if the expected old status does not match the current one
     */
    public void updateStatus(int releaseId, ReleaseStatus oldStatus, ReleaseStatus newStatus) throws DAOException {
        final Release r = find(releaseId);
        if (r == null) {
            throw new DAOException("Release " + releaseId + " not found");
        }
        // The change is applied only if the stored status still equals oldStatus. This guards
        // against a concurrent change to the same release.
        if (r.getStatus().equals(oldStatus)) {
            r.setStatus(newStatus);
            // This call is made outside any try block, so a DataAccessException here propagates
            // unwrapped.
            getHibernateTemplate().update(r);
        } else {
            throw new DAOException("Release status is not " + oldStatus.toString() +
                    ": some other process modified the DB entry");
        }
    }

    /**
     * Find the previous batch release
     *
     * @param r the actual release
     * @return the previous release if exist
     * @throws org.renvivel.phase3.dao.DAOException
     *          if generic error
     */
    @SuppressWarnings("unchecked")
    public BatchRelease findPrevious(BatchRelease r) throws DAOException {
        try {
            // Matches the batch release whose tag is exactly one lower in the same collection and
            // program; for example, tag 5 looks for tag 4. Datasets and files are join-fetched, so
            // the result can be used outside the session.
            DetachedCriteria criteria = DetachedCriteria.forClass(BatchRelease.class)
                    .setFetchMode("collection", FetchMode.JOIN)
                    .setFetchMode("collection.program", FetchMode.JOIN)
                    .setFetchMode("datasets", FetchMode.JOIN)
                    .setFetchMode("datasets.files", FetchMode.JOIN)
                    .add(Restrictions.eq("tag", r.getTag() - 1))
                    .addOrder(Order.desc("tag"))
                    .createCriteria("collection").add(Restrictions.eq("collectionId", r.getCollection().getCollectionId()))
                    .createCriteria("program").add(Restrictions.eq("programId", r.getCollection().getProgram().getProgramId()));
            List<BatchRelease> res = getHibernateTemplate().findByCriteria(criteria);

            // Returns the first row, or null when no earlier release exists.
            if (res.size() > 0) {
                return res.get(0);
            } else {
                return null;
            }
        } catch (DataAccessException e) {
            throw new DAOException(e);
        } catch (Exception e) {
            throw new DAOException(e);
        }

    }

    /**
     * Remove from the specified release all the datasets that contain still-unprocessed files
     * and all the files in the datasets that are still unprocessed.
     *
     * @param r the release to empty
     */
    public void emptyRelease(Release r) throws DAOException {
        try {
            //Select the files which are not  processed
            Set<File> toBeRemoved = new HashSet<File>();
            // Unprocessed files are gathered before any dataset is detached from r below.
            for (File f : r.getAllFiles()) {
                if (f.getProcessingDate() == null) {
                    toBeRemoved.add(f);
                }
            }
            // A StreamRelease loses only the datasets whose main file is unprocessed; any other
            // release loses all of its datasets.
            if (r instanceof StreamRelease) {
                //Remove the datasets which are not processed
                final Set<Dataset> dsToBeRemoved = new HashSet<Dataset>();
                final Iterator<Dataset> it = r.getDatasets().iterator();
                while (it.hasNext()) {
                    Dataset d = it.next();
                    // Only the main file decides. A dataset with a processed main file stays,
                    // although its unprocessed files are still deleted below.
                    if (d.getMainFile().getProcessingDate() == null) {
                        dsToBeRemoved.add(d);
                        //remove from the original set
                        it.remove();
                    }
                }
                // Datasets are removed from r's collection before being deleted, so r no longer
                // holds deleted instances.
                getHibernateTemplate().deleteAll(dsToBeRemoved);
            } else {
                //Remove all the datasets from the release
                getHibernateTemplate().deleteAll(r.getDatasets());
                // Cleared only after deleteAll, which iterates this same collection.
                r.getDatasets().clear();
            }
            //Now remove all the files that have been identified as not processed
            getHibernateTemplate().deleteAll(toBeRemoved);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        } catch (Exception e) {
            throw new DAOException(e);
        }
    }

    /**
     * Find the files in the specified release which share the name with some files in the given set
     *
     * @param releaseId the identifier of the <code>Release</code> containing the files to check
     * @param files     the set of names of files to check
     * @return the list of the names of duplicated files
     */
    public List<String> findDuplicatedFilenames(int releaseId, Set<String> files) throws DAOException {
        Session session = null;
        try {
            List<String> duplicatedNames = new ArrayList<String>();

            // Native SQL runs on a session opened directly from the SessionFactory, outside the
            // template's session handling.
            session = getHibernateTemplate().getSessionFactory().openSession();

            // Works on table names, not entities. Returns a name once for each matching joined row
            // of the release.
            String queryString = "select f.name from files as f right outer join datasets_files df on " +
                    "df.file_id = f.file_id " +
                    "right outer join datasets ds on ds.dataset_id = df.dataset_id " +
                    "right outer join releases r on r.release_id = ds.release_id " +
                    "where name in (:names) and r.release_id = :releaseId";


            //Query the names in batches of at most 100
            final Iterator<String> it = files.iterator();
            // Names are passed as an IN list in batches of at most 100.
            Set<String> names = new HashSet<String>();
            while (it.hasNext()) {
                names.add(it.next());
                // A batch is flushed at 100 names or at the last name, so 250 names run as queries
                // of 100, 100 and 50. An empty set runs no query and returns an empty list.
                if (names.size() == 100 || !it.hasNext()) {
                    final Query query = session.createSQLQuery(queryString);
                    query.setCacheable(false);
                    query.setParameterList("names", names);
                    query.setParameter("releaseId", releaseId);

                    for (Object o : query.list()) {
                        duplicatedNames.add(o.toString());
                    }
                    // Cleared so that the next batch starts with an empty parameter list.
                    names.clear();
                }
            }
            return duplicatedNames;
        } catch (DataAccessException e) {
            throw new DAOException(e);
        } catch (Exception e) {
            throw new DAOException(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }

    }

    /**
     * Update the processing date field for all the files that belong to the specified release
     *
     * @param releaseId the release id */
    public int updateProcessingDate(int releaseId, java.util.Date date) throws DAOException {
        Session session = null;
        try {
            session = getHibernateTemplate().getSessionFactory().openSession();

            // UPDATE ... FROM is dialect-specific native SQL, not HQL. Files reach the release
            // through datasets_files and datasets.
            String queryString = "update files set processing_date = :date from " +
                    "files,datasets_files,datasets,releases where " +
                    "datasets_files.file_id = files.file_id and  " +
                    "datasets.dataset_id = datasets_files.dataset_id and " +
                    "releases.release_id = datasets.release_id and " +
                    "files.processing_date is null and " +
                    "releases.release_id = :releaseId";


            final Query query = session.createSQLQuery(queryString);
            query.setCacheable(false);
            query.setParameter("date", date);
            query.setParameter("releaseId", releaseId);
            // Returns the row count reported by the database.
            return query.executeUpdate();
        } catch (Exception e) {
            throw new DAOException(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Count the number of files belonging to the specified release
     *
     * @param releaseId the id of the release to count
     * @return the file number
     * @throws DAOException if DB problem
     */
    public int numberOfFiles(int releaseId) throws DAOException {
        Session session = null;
        try {
            session = getHibernateTemplate().getSessionFactory().openSession();

            // Counts one row per datasets_files link, so a file linked to two datasets of the
            // release counts twice.
            String queryString = "select count(files.file_id) from " +
                    "files,datasets_files,datasets,releases where " +
                    "datasets_files.file_id = files.file_id and  " +
                    "datasets.dataset_id = datasets_files.dataset_id and " +
                    "releases.release_id = datasets.release_id and " +
                    "releases.release_id = :releaseId";


            final Query query = session.createSQLQuery(queryString);
            query.setCacheable(false);
            query.setParameter("releaseId", releaseId);

            // The cast requires the driver to return the count as Integer. Any other numeric type
            // throws ClassCastException, which is wrapped as DAOException.
            return (Integer) query.uniqueResult();
        } catch (Exception e) {
            throw new DAOException(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Check if the specified release contains the indicate file
     *
     * @param releaseId the release identifier
     * @param origfile  the name of the file to search
     * @return true if the release contains the file, false otherwise
     * @throws DAOException if DB problem
     */
    public boolean containsFiles(int releaseId, String origfile) throws DAOException {
        Session session = null;
        try {
            session = getHibernateTemplate().getSessionFactory().openSession();

            // count returns exactly one row, so res.get(0) always exists. The Integer cast has the
            // same driver dependency as in numberOfFiles.
            String queryString = "select count(f.file_id) from files as f right outer join datasets_files df on " +
                    "df.file_id = f.file_id " +
                    "right outer join datasets ds on ds.dataset_id = df.dataset_id " +
                    "right outer join releases r on r.release_id = ds.release_id " +
                    "where name = :name and r.release_id = :releaseId";

            final Query query = session.createSQLQuery(queryString);
            query.setCacheable(false);
            query.setParameter("name", origfile);
            query.setParameter("releaseId", releaseId);
            List res = query.list();
            // True when at least one file with that name is linked to the release.
            return ((Integer) res.get(0) > 0);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        } catch (Exception e) {
            throw new DAOException(e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
