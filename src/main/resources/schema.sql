-- Tables the redundancy code reads and writes. Safe to load again.
CREATE TABLE IF NOT EXISTS vbSequencer (
    table_name VARCHAR(64) NOT NULL PRIMARY KEY,
    next_id BIGINT NOT NULL,
    table_LastModificationTime BIGINT NOT NULL
);

INSERT IGNORE INTO vbSequencer VALUES ('redundancyAffectedAccounts', 1, 0);

CREATE TABLE IF NOT EXISTS redundancyAffectedAccounts (
    id BIGINT NOT NULL,
    accountID BIGINT NOT NULL,
    lastModificationTime BIGINT NOT NULL,
    identificationName VARCHAR(64)
);
