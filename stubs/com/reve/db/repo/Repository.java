// Stand-in for the maker's com.reve.db.repo.Repository, which no registry serves: an in-memory
// copy of one table that RepositoryManager keeps current.
package com.reve.db.repo;

public interface Repository {

    void reload(boolean reloadAll);

    String getTableName();
}
