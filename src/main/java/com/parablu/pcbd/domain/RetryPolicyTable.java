/*
 * Mutable, named set of retry and backoff settings. backoffType names the strategy as a free
 * String, and the other fields hold the numbers each strategy may need. The class applies none of
 * them and validates nothing, so a reader must check that randomMinValInSecs does not exceed
 * randomMaxValInSecs and that the counts and durations are positive.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class RetryPolicyTable {

	private ObjectId id;
	private String policyName;
	private String backoffType;
	/**
	 * Fixed wait between attempts; the InSecs names mark seconds, but the fields are plain longs
	 * and nothing here converts them.
	 */
	private long delayInSecs;
	/**
	 * Holds one of two separate stopping limits: total elapsed time here, attempt count in
	 * maxRetries; unset fields read 0.
	 */
	private long maxDurationInSecs;
	private int maxRetries;
	private long randomMinValInSecs;
	private long randomMaxValInSecs;
	private long exponentialMaxSleepInSecs;
	/**
	 * Multiplier for growing waits, held as a double so that factors such as 1.5 fit;
	 * exponentialMaxSleepInSecs is stored alongside it.
	 */
	private double exponentialFactor;
	private long jitterInSecs;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getBackoffType() {
		return backoffType;
	}

	public void setBackoffType(String backoffType) {
		this.backoffType = backoffType;
	}

	public long getDelayInSecs() {
		return delayInSecs;
	}

	public void setDelayInSecs(long delayInSecs) {
		this.delayInSecs = delayInSecs;
	}

	public long getMaxDurationInSecs() {
		return maxDurationInSecs;
	}

	public void setMaxDurationInSecs(long maxDurationInSecs) {
		this.maxDurationInSecs = maxDurationInSecs;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public long getRandomMinValInSecs() {
		return randomMinValInSecs;
	}

	public void setRandomMinValInSecs(long randomMinValInSecs) {
		this.randomMinValInSecs = randomMinValInSecs;
	}

	public long getRandomMaxValInSecs() {
		return randomMaxValInSecs;
	}

	public void setRandomMaxValInSecs(long randomMaxValInSecs) {
		this.randomMaxValInSecs = randomMaxValInSecs;
	}

	public long getExponentialMaxSleepInSecs() {
		return exponentialMaxSleepInSecs;
	}

	public void setExponentialMaxSleepInSecs(long exponentialMaxSleepInSecs) {
		this.exponentialMaxSleepInSecs = exponentialMaxSleepInSecs;
	}

	public double getExponentialFactor() {
		return exponentialFactor;
	}

	public void setExponentialFactor(double exponentialFactor) {
		this.exponentialFactor = exponentialFactor;
	}

	public long getJitterInSecs() {
		return jitterInSecs;
	}

	public void setJitterInSecs(long jitterInSecs) {
		this.jitterInSecs = jitterInSecs;
	}

}
