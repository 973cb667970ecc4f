-- The module's table schema for the SQL it runs: only the tables and columns that its own SQL names.

-- Salary slips: SaveCalSalarySlipRecord marks the older versions of a person's slip as not latest.
CREATE TABLE t_hsas_salaryslip (
    fid BIGINT PRIMARY KEY,
    fcalpersonid BIGINT,
    fislastversion CHAR(1)
);

-- Result-check statistics (ResultCheckService). One stats row per scheme, admin org and task; a duplicate
-- insert fails, which the code treats as "already there".
CREATE TABLE t_hsas_checkretstats (
    fid BIGINT PRIMARY KEY,
    fcheckschemeid BIGINT,
    fadminorgid BIGINT,
    ftaskid BIGINT,
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    UNIQUE (fcheckschemeid, fadminorgid, ftaskid)
);

CREATE TABLE t_hsas_checkindexperson (
    fid BIGINT PRIMARY KEY,
    fcheckstatid BIGINT,
    fitemid BIGINT,
    findexcode VARCHAR(100),
    fpersonid BIGINT
);

-- One row per stats row, item and index code; a duplicate insert fails and is retried as an increment.
CREATE TABLE t_hsas_checkindexstats (
    fid BIGINT PRIMARY KEY,
    fcheckstatid BIGINT,
    fitemid BIGINT,
    findexcode VARCHAR(100),
    findexvalue VARCHAR(100),
    findexcount INT,
    UNIQUE (fcheckstatid, fitemid, findexcode)
);

-- History-result fetch (DataReaderCalHelper): earlier cal persons, their salary files, tasks and payroll groups.
CREATE TABLE t_hsas_calperson (
    fid BIGINT PRIMARY KEY,
    femployeeid BIGINT,
    fsalaryfileid BIGINT,
    fempnumber VARCHAR(100),
    fcalresultid BIGINT,
    fcaltaskid BIGINT
);

CREATE TABLE t_hsas_salaryfile (
    fid BIGINT PRIMARY KEY,
    fpersonid BIGINT
);

CREATE TABLE t_hsas_calpayrolltask (
    fid BIGINT PRIMARY KEY,
    fpayrollgroupvid BIGINT,
    fpayrollsceneid BIGINT,
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    fexratedate TIMESTAMP
);

CREATE TABLE t_hsas_calpayrolltask_a (
    fid BIGINT PRIMARY KEY,
    fpaydate TIMESTAMP
);

CREATE TABLE t_hsas_payrollgrp (
    fid BIGINT PRIMARY KEY,
    fcurrencyid BIGINT
);

-- Accumulator results and details (AccService: latest instance number, highest detail index).
CREATE TABLE t_hsas_accresult (
    fpersonindexid BIGINT,
    femployeeid BIGINT,
    fsalaryfileid BIGINT,
    faccid BIGINT,
    fdimensionone VARCHAR(200),
    fdimensiontwo VARCHAR(200),
    fdimensionthree VARCHAR(200),
    fdimensionfour VARCHAR(200),
    fdimensionfive VARCHAR(200),
    finstancenum INT
);

CREATE TABLE t_hsas_accdetails (
    faccresultid BIGINT,
    fcaltaskid BIGINT,
    findex INT
);

-- Cal person mark entries (RefreshCalPersonTask deletes the entries of removed persons).
CREATE TABLE t_hsas_calpersonmark (
    fentryid BIGINT PRIMARY KEY
);

-- Cost configurations and their entries (GenerateCostSetUpHelper).
CREATE TABLE t_pcs_costcfg (
    fid BIGINT PRIMARY KEY,
    fsourceid BIGINT,
    fsourcetypeid BIGINT,
    fcostadapterid BIGINT,
    fcreatorobjid BIGINT,
    fdatastatus CHAR(1),
    fiscurrentversion CHAR(1),
    fenable CHAR(1),
    fbsed TIMESTAMP,
    fbsled TIMESTAMP
);

CREATE TABLE t_pcs_costcfgent (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fcoststrucfgvalue VARCHAR(2000),
    fcostcfgpercent DECIMAL(23,10),
    fcostsegstoreid BIGINT
);
