-- Table of database AppCommonService that TestDBActivity fills through DatabaseUtils (JDBC).
CREATE TABLE IF NOT EXISTS VIPInfo (
    accountId VARCHAR(255) NOT NULL,
    isVIP BOOLEAN NOT NULL,
    vipOverTime BIGINT NOT NULL
);
