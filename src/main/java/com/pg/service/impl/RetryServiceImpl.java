/*
 * Loads per-cloud retry settings from a DAO, supplying defaults when none are stored, saves
 * settings back, and converts a settings record into a Failsafe RetryPolicy over HTTP responses.
 * The backoff type string chooses the delay strategy. Nonzero duration, retry and jitter fields
 * then add limits on top of it.
 */
package com.pg.service.impl;

import com.parablu.pcbd.dao.RetryPolicyDao;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.service.RetryService;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.springframework.beans.factory.annotation.Autowired;

public class RetryServiceImpl implements RetryService {
    @Autowired
    private RetryPolicyDao retryPolicyDao;

    public RetryPolicyDao getRetryPolicyDao() {
        return retryPolicyDao;
    }

    public void setRetryPolicyDao(RetryPolicyDao retryPolicyDao) {
        this.retryPolicyDao = retryPolicyDao;
    }

    /**
     * Accepted backoff type names; valueOf matches the record's string against these exact
     * spellings.
     */
    enum BACKOFF_TYPES {
        NONE, FIXED, RANDOM, EXPONENTIAL
    };

    /**
     * When nothing is stored for this cloud and policy name, a new unsaved record is returned. Any
     * zero or empty field gets a default: a 5-second delay, FIXED backoff, a 300-second maximum
     * duration and 5 retries.
     */
    @Override
    public RetryPolicyTable getRetryPolicyTable(int cloudId, String policyName) {
        RetryPolicyTable retryPolicyTable = retryPolicyDao.getRetryPolicy(cloudId, policyName);
        if (retryPolicyTable == null) {
            retryPolicyTable = new RetryPolicyTable();
            if (retryPolicyTable.getDelayInSecs() == 0) {
                retryPolicyTable.setDelayInSecs(5L);
            }
            if (StringUtils.isEmpty(retryPolicyTable.getBackoffType())) {
                retryPolicyTable.setBackoffType(BACKOFF_TYPES.FIXED.toString());
            }
            if (retryPolicyTable.getMaxDurationInSecs() == 0) {
                retryPolicyTable.setMaxDurationInSecs(300L);
            }
            if (retryPolicyTable.getMaxRetries() == 0) {
                retryPolicyTable.setMaxRetries(5);
            }
        }
        return retryPolicyTable;
    }

    @Override
    public void saveRetryPolicy(int cloudId, RetryPolicyTable retryPolicy) {
        retryPolicyDao.saveRetryPolicy(cloudId, retryPolicy);
    }

    /**
     * backoffType must not be null, because a switch on a null string throws NullPointerException.
     * RANDOM draws each delay between its minimum and maximum seconds, and NONE adds no delay.
     * EXPONENTIAL starts at delayInSecs and multiplies by the factor up to the maximum sleep; for
     * example, 2 s with factor 2 and a 30 s cap gives 2, 4, 8, 16, 30.
     */
    @Override
    public RetryPolicy<HttpResponse> valueOf(RetryPolicyTable policy) {
        RetryPolicy<HttpResponse> failSafePolicy = new RetryPolicy<HttpResponse>();
        switch (policy.getBackoffType()) {
            case "NONE":
                break;
            case "FIXED":
                failSafePolicy.withDelay(Duration.ofSeconds(policy.getDelayInSecs()));
                break;
            case "RANDOM":
                failSafePolicy.withDelay(policy.getRandomMinValInSecs(), policy.getRandomMaxValInSecs(),
                        ChronoUnit.SECONDS);
                break;
            case "EXPONENTIAL":
                failSafePolicy.withBackoff(policy.getDelayInSecs(), policy.getExponentialMaxSleepInSecs(),
                        ChronoUnit.SECONDS, policy.getExponentialFactor());
                break;
            default:
                // An unknown type falls back to a fixed delay.
                failSafePolicy.withDelay(Duration.ofSeconds(policy.getDelayInSecs()));
                break;
        }

        // A zero duration or retry count leaves that limit at the Failsafe default instead of
        // setting it to zero.
        if (policy.getMaxDurationInSecs() != 0) {
            failSafePolicy.withMaxDuration(Duration.ofSeconds(policy.getMaxDurationInSecs()));
        }
        if (policy.getMaxRetries() != 0) {
            failSafePolicy.withMaxRetries(policy.getMaxRetries());
        }
        // Jitter is skipped for RANDOM, whose delays are already spread across its range.
        if (policy.getJitterInSecs() != 0) {
            if (!BACKOFF_TYPES.RANDOM.toString().equals(policy.getBackoffType())) {
                failSafePolicy.withJitter(Duration.ofSeconds(policy.getJitterInSecs()));
            }
        }

        // Only thrown exceptions count as failures here. A returned response of any status ends
        // the retries because no result condition is added.
        failSafePolicy.handle(Exception.class);
        return failSafePolicy;
    }
}
