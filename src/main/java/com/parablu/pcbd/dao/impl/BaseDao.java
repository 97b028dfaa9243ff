/*
 * Gives each DAO a typed MongoDB collection. connect opens a client on a URI and returns the named
 * database with POJO mapping added. collection looks up, in the injected database, the collection
 * named after a class's simple name.
 */
package com.parablu.pcbd.dao.impl;

import static org.bson.codecs.configuration.CodecRegistries.fromProviders;
import static org.bson.codecs.configuration.CodecRegistries.fromRegistries;

import org.bson.codecs.pojo.PojoCodecProvider;
import org.springframework.beans.factory.annotation.Autowired;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

/**
 * MongoDB access shared by the DAOs: one database, one collection per document class, named after the class.
 */
public abstract class BaseDao {

	@Autowired
	private MongoDatabase mongoDatabase;

	public static MongoDatabase connect(String uri, String databaseName) {
		MongoClient client = new MongoClient(new MongoClientURI(uri));
		// Default codecs are tried first and the POJO codecs after them. automatic(true) lets any
		// class be mapped without registering it in advance.
		return client.getDatabase(databaseName).withCodecRegistry(fromRegistries(MongoClient.getDefaultCodecRegistry(),
				fromProviders(PojoCodecProvider.builder().automatic(true).build())));
	}

	protected <T> MongoCollection<T> collection(Class<T> documentClass) {
		// For example, Device.class maps to the collection named Device. Two classes with the same
		// simple name in different packages would share one collection.
		return mongoDatabase.getCollection(documentClass.getSimpleName(), documentClass);
	}
}
