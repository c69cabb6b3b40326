/*
 * Reactive MongoDB CRUD for ResponseModel documents, with String ids and no custom queries.
 */
package com.selvevik.marci.Repository;

import com.selvevik.marci.Documents.ResponseModel;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

public interface UserResponseRepository extends ReactiveMongoRepository<ResponseModel, String> {}
