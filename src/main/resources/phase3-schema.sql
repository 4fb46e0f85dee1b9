-- Schema of the phase 3 database, for the PostgreSQL server that stands in for the archive's
-- database server (see hibernate.cfg.xml and the mappings next to the domain classes).
-- Loaded by .ci/pg start into an empty database.

create table programs (
    program_id serial primary key,
    name varchar not null,
    internal boolean not null
);

create table collections (
    collection_id serial primary key,
    name varchar not null,
    program_id integer not null references programs
);

-- BatchRelease and StreamRelease, told apart by release_type
create table releases (
    release_id serial primary key,
    release_type varchar(16) not null,
    tag integer not null,
    status varchar(32) not null,
    modification_type varchar(16),
    collection_id integer not null references collections
);

create table files (
    file_id serial primary key,
    name varchar not null,
    archive_id varchar,
    processing_date timestamp
);

-- release_id is set once the release is saved, after its datasets
create table datasets (
    dataset_id serial primary key,
    main_file_id integer references files,
    release_id integer references releases
);

create table datasets_files (
    dataset_id integer not null references datasets,
    file_id integer not null references files,
    primary key (dataset_id, file_id)
);

-- the archive's file table
create table ngas_files (
    file_id varchar primary key,
    compression varchar
);

-- the last timestamp given per prefix (named query getUniqueTimestamp)
create table unique_timestamps (
    prefix varchar primary key,
    last_timestamp timestamp(3) not null
);

create table catalogs (
    cat_id serial primary key,
    release_id integer references releases,
    reference varchar,
    number_of_columns integer not null,
    number_of_rows bigint,
    acknowledgment_policy varchar,
    start_of_observations double precision,
    end_of_observations double precision,
    creation_date timestamp,
    data_ingestion_date timestamp,
    sky_solid_angle double precision,
    origin varchar,
    telescope varchar,
    instrument varchar,
    obs_tech varchar,
    schema_name varchar,
    table_name varchar
);

create table catalog_filters (
    cat_id integer not null references catalogs,
    idx integer not null,
    filter varchar,
    primary key (cat_id, idx)
);

create table catalog_program_ids (
    cat_id integer not null references catalogs,
    idx integer not null,
    program_id varchar,
    primary key (cat_id, idx)
);

create table catalog_columns (
    cat_id integer not null references catalogs,
    name varchar not null,
    position integer not null,
    description varchar,
    data_type varchar,
    data_size integer not null,
    display_format varchar,
    physical_unit varchar,
    ucd varchar,
    utype varchar,
    minimum_data_range real,
    maximum_data_range real,
    identifier_column boolean,
    indexed_column boolean,
    principal_column boolean,
    derived_column boolean,
    visible boolean,
    target_data_type varchar,
    target_length integer,
    target_scale integer,
    target_precision integer,
    primary key (cat_id, name)
);

create table associations (
    from_cat_id integer not null,
    from_column_name varchar not null,
    link_type varchar(16) not null,
    to_cat_id integer,
    to_column_name varchar,
    to_release_id integer,
    description varchar,
    primary key (from_cat_id, from_column_name, link_type),
    foreign key (from_cat_id, from_column_name) references catalog_columns
);

create table association_keywords (
    from_cat_id integer not null,
    from_column_name varchar not null,
    link_type varchar(16) not null,
    keyword varchar not null,
    value varchar,
    primary key (from_cat_id, from_column_name, link_type, keyword),
    foreign key (from_cat_id, from_column_name, link_type) references associations
);
