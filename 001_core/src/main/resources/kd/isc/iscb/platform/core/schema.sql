-- The tables that the core's SQL names. An entity whose table is here (t_ + entity name, columns
-- f + property name) keeps its records in it.

CREATE TABLE IF NOT EXISTS t_iscb_dts_imp_header (
    fid BIGINT PRIMARY KEY,
    fprogress VARCHAR(50),
    fstate VARCHAR(50),
    fremark VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_iscb_dts_imp_entry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    ftype VARCHAR(255),
    foperation VARCHAR(50),
    fres_pk VARCHAR(100),
    fcontent VARCHAR,
    fstate VARCHAR(50),
    fstack_trace VARCHAR
);

CREATE TABLE IF NOT EXISTS t_isc_job_inst (
    fid BIGINT PRIMARY KEY,
    ftitle VARCHAR(255),
    ftype VARCHAR(255),
    fparam VARCHAR,
    fstate VARCHAR(50),
    fremark VARCHAR(255),
    fsummary VARCHAR,
    fplan_time TIMESTAMP,
    fmutex BIGINT,
    fowner_id BIGINT,
    ftenant_id VARCHAR(100),
    faccount_id VARCHAR(100),
    fuser_id VARCHAR(100),
    fuser_name VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS T_ISC_WHITE_LIST (
    fid BIGINT PRIMARY KEY,
    ftype VARCHAR(100),
    fspk VARCHAR(100),
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fhash VARCHAR(50),
    fsign VARCHAR(2000),
    fstate VARCHAR(50),
    fdescription VARCHAR(2000)
);
