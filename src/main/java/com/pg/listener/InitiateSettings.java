/*
 * Loads component settings into the static holders of PCHelperConstant. It reads the component
 * name from the privacygateway.properties classpath file. Through ComponentSettingService it
 * fetches that component's stored property map and the cloud property element, and through
 * JobConfigService the job configuration, then copies the values into PCHelperConstant. Both
 * services must be injected through their setters before initiateComponentProperty is called. Any
 * failure is rethrown as an IllegalStateException.
 */
package com.pg.listener;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.Components;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ComponentSettingService;
import com.pg.service.JobConfigService;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class InitiateSettings {

	private static Logger logger = LoggerFactory.getLogger(InitiateSettings.class);
	/**
	 * Injected through its setter and used for both the component record and the cloud property
	 * element.
	 */
	private ComponentSettingService componentSettingService;	
	/**
	 * Injected through its setter; the job config lookup dereferences it, so it must be set before
	 * loading.
	 */
	private JobConfigService jobConfigService;
	
	public ComponentSettingService getComponentSettingService() {
		return componentSettingService;
	}

	public void setComponentSettingService(ComponentSettingService componentSettingService) {
		this.componentSettingService = componentSettingService;
	}
	
	public void setJobConfigService(JobConfigService jobConfigService) {
		this.jobConfigService = jobConfigService;
	}

	/**
	 * Public entry point; all the work is done by initiatePropertiesFromDB.
	 */
	public void initiateComponentProperty() {
		
		initiatePropertiesFromDB(); 

	}

	/**
	 * Merges three sources in a fixed order: the properties file for the component name, the cloud
	 * property element for the values it always sets, and the component property map for values
	 * set only when their key exists.
	 */
	private void initiatePropertiesFromDB() {
		logger.debug("Inside InitiateSettings");
		Properties props = null;
		try {
			// The file must be on the classpath; if it cannot be loaded, the exception reaches the
			// catch below and is rethrown.
			Resource resource = new ClassPathResource("privacygateway.properties");
			props = PropertiesLoaderUtils.loadProperties(resource);

			Components components = componentSettingService.getComponents(props.getProperty("componentName"), 1);
			if (components == null) {
				// no record for this component yet: every component property keeps its default
				components = new Components();
				// The name comes from the file so the job config lookup further down still has a
				// component name to query with.
				components.setComponentName(props.getProperty("componentName"));
			}
			logger.debug("getting components properties from db of" + components.getComponentName());
			// Only keys present in this map overwrite PCHelperConstant values below, apart from
			// the three URLs; for any other absent key PCHelperConstant keeps the value it already
			// holds.
			Map<String, String> componentProperties = components.getComponentsProperties();

			CloudPropertyElement cloudPropertyElement = componentSettingService.getCloudPropertyElement(1);
			// With no stored element, a new one gets defaults so the unconditional setters below
			// still receive values.
			if(cloudPropertyElement == null){
				logger.debug("cloud property element is null at the first time so setting default values");
				cloudPropertyElement = new CloudPropertyElement();
				setDefaultValuesToCloudPropertyElement(cloudPropertyElement);
				logger.debug("Cloud property element vlaue adfsurl>>"+cloudPropertyElement.getAdfsUrl());
			}
			
			// These values from the cloud property element are set every time, unlike most of the
			// map values.
			PCHelperConstant.setBrevityLogging(cloudPropertyElement.isBrevityLogging());
			PCHelperConstant.setGlobalCheckForLocalStorage(cloudPropertyElement.isGlobalCheckForLocalStorage());
			PCHelperConstant.setComponentName(props.getProperty("componentName"));
			PCHelperConstant.setPropertyFileValueParacloudMountPoint(cloudPropertyElement.getMntParacloudPath());
			// Stored as the text of the boolean, so false becomes "false", the value
			// HttpClientUtil compares against when choosing its client setup.
			PCHelperConstant.setPropertyFileValueSslAuthEnabled(String.valueOf(cloudPropertyElement.getSslAuthEnabled()));	
			PCHelperConstant.setSearchExclusionExtName(cloudPropertyElement.getSearchExclusionExtName());
			logger.debug("Paracloud path----"+PCHelperConstant.getPropertyFileValueParacloudMountPoint());
	        PCHelperConstant.setMuxedEnabled(cloudPropertyElement.isMuxedEnabled());
			// Unlike the keys below, these three are set even when absent; Map.get then returns
			// null, and null is passed to the setter.
			PCHelperConstant.setGraphUrl(componentProperties.get("graphUrl"));
			PCHelperConstant.setLoginUrl(componentProperties.get("loginUrl"));
			PCHelperConstant.setGoogleApiUrl(componentProperties.get("googleApiUrl"));
			logger.debug("graphUrl----" + PCHelperConstant.getGraphUrl() + " loginUrl----" + PCHelperConstant.getLoginUrl()
					+ " googleApiUrl----" + PCHelperConstant.getGoogleApiUrl());
		
			
			// From here on each key is copied only when present, and the stored string is passed
			// on without parsing.
			if (componentProperties.containsKey("encryptionEnabled"))
				PCHelperConstant.setPropertyFileValueEncryptionEnabled(componentProperties.get("encryptionEnabled"));
		

			if (componentProperties.containsKey("ftpHost"))
				PCHelperConstant.setSyncFtpHostProperty(componentProperties.get("ftpHost"));
			
			if (componentProperties.containsKey("syncUploadPath"))
				PCHelperConstant.setPropertyFileValueSyncUploadPath(componentProperties.get("syncUploadPath"));
			
			if (componentProperties.containsKey("syncFtpEnabled"))
				PCHelperConstant.setPropertyFileValueSyncFtpEnabled(componentProperties.get("syncFtpEnabled"));
			
			if (componentProperties.containsKey("localStorageEnabled"))
				PCHelperConstant.setPropertyFileValueLocalStorageEnabled(componentProperties.get("localStorageEnabled"));
			
			if (componentProperties.containsKey("ftpUser"))
				PCHelperConstant.setSyncFtpUserProperty(componentProperties.get("ftpUser"));
			
			if (componentProperties.containsKey("ftpPwd"))
				PCHelperConstant.setSyncFtpPwdProperty(componentProperties.get("ftpPwd"));
			
			if (componentProperties.containsKey("odbFrequencyCallValue"))
				PCHelperConstant.setODBCallFrequency(componentProperties.get("odbFrequencyCallValue"));
			
			if (componentProperties.containsKey("queryLimit"))
				PCHelperConstant.setQueryLimit(componentProperties.get("queryLimit"));
			
			if (componentProperties.containsKey("proxyPassword"))
				PCHelperConstant.setProxyPassword(componentProperties.get("proxyPassword"));
			
			if (componentProperties.containsKey("paracloudUrl"))
				PCHelperConstant.setPropertyFileValueParacloudUrl(componentProperties.get("paracloudUrl"));
			if(componentProperties.containsKey("gatewayName"))
				PCHelperConstant.setPropertyFileValueGatewayname(componentProperties.get("gatewayName"));
			if(componentProperties.containsKey("odbUserAgentVal"))
				PCHelperConstant.setODBDecorationValue(componentProperties.get("odbUserAgentVal"));
			if (componentProperties.containsKey("odbRetryFolderVal"))
				PCHelperConstant.setRetryOdbFolderValue(componentProperties.get("odbRetryFolderVal"));
			
			if (componentProperties.containsKey("bkpColQueryRequired"))
				PCHelperConstant.setBackupCollectionQueryRequired(componentProperties.get("bkpColQueryRequired"));
			
			if (componentProperties.containsKey("chunkColQueryRequired"))
				PCHelperConstant.setChunkCollectionQueryRequired(componentProperties.get("chunkColQueryRequired"));
			
			if (componentProperties.containsKey("chunkTotalBuckets"))
				PCHelperConstant.setChunkTotalBuckets(componentProperties.get("chunkTotalBuckets"));
			
			if (componentProperties.containsKey("updateGatewayWhenChunkNotFound"))
				PCHelperConstant.setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(
						componentProperties.get("updateGatewayWhenChunkNotFound"));
			
			if (componentProperties.containsKey("deleteBkpTblWhenChnkNotFound"))
				PCHelperConstant.setPropertyFileValueDeleteBkptblWhenChunksNotFound(
						componentProperties.get("deleteBkpTblWhenChnkNotFound"));
			
			// noOfJobThreads and noOfThreads are separate keys feeding separate limits, the job
			// thread limit and the thread limit.
			if (componentProperties.containsKey("noOfJobThreads")) 
				PCHelperConstant.setJobThreadLimit(componentProperties.get("noOfJobThreads"));
			
			if (componentProperties.containsKey("chunkUpdateMaxRetry"))
				PCHelperConstant.setMaxRetryForChunkUpdate(componentProperties.get("chunkUpdateMaxRetry"));
			
			if(componentProperties.containsKey("proxyHost"))
				PCHelperConstant.setProxyHost(componentProperties.get("proxyHost"));
			if(componentProperties.containsKey("proxyPort"))
				PCHelperConstant.setProxyPort(componentProperties.get("proxyPort"));
			if(componentProperties.containsKey("proxyUserName"))
				PCHelperConstant.setProxyUserName(componentProperties.get("proxyUserName"));
			
			if(componentProperties.containsKey("pgOverloadLimit"))
				PCHelperConstant.setPGOverloadLimit(componentProperties.get("pgOverloadLimit"));
			
			if(componentProperties.containsKey("pgOverLoadInactivityPeriod"))
				PCHelperConstant.setPGOverLoadInactivityPeriod(componentProperties.get("pgOverLoadInactivityPeriod"));	
			
			// The key is read as spelled, resoreQueryLimit; a stored entry under any other
			// spelling is not picked up.
			if (componentProperties.containsKey("resoreQueryLimit"))
				PCHelperConstant.setRestoreQueryLimit(componentProperties.get("resoreQueryLimit"));
			
			if (componentProperties.containsKey("stopJobsEnabled"))
				PCHelperConstant.setJobsStopEnabled(componentProperties.get("stopJobsEnabled"));	
			
			if (componentProperties.containsKey("noOfThreads")) 
				PCHelperConstant.setThreadLimit(componentProperties.get("noOfThreads"));
			
			if (componentProperties.containsKey("delayInUploadInSec")) 
				PCHelperConstant.setDelayInUploadInSec(componentProperties.get("delayInUploadInSec"));
			
			if (componentProperties.containsKey("delayIn429CaseInSec")) 
				PCHelperConstant.setDelayIn429CaseInSec(componentProperties.get("delayIn429CaseInSec"));
			
			if (componentProperties.containsKey("countOfContinuous429")) 
				PCHelperConstant.setCountOfContinuous429(componentProperties.get("countOfContinuous429"));
			
			if (componentProperties.containsKey("countOfODBFiles")) 
				PCHelperConstant.setCountOfODBFiles(componentProperties.get("countOfODBFiles"));
			
			if (componentProperties.containsKey("addn429WaitMultiplier"))  {
				logger.debug(".... additional wait for 429 like 1x of sleep... "
						+ componentProperties.get("addn429WaitMultiplier"));
				PCHelperConstant.setAddn429WaitMultiplier(componentProperties.get("addn429WaitMultiplier"));
			}
			
			// The lookup runs twice, and the stored value comes from the second query; a null
			// first result leaves the current job config in PCHelperConstant unchanged.
			if (jobConfigService.getJobConfigByServerName(1, components.getComponentName())!=null) {
				PCHelperConstant.setJobConfig(jobConfigService.getJobConfigByServerName(1, components.getComponentName()));
			}
			
			if (componentProperties.containsKey("ODBDownloadPriorityTimeStamp")) {
				logger.debug(".... ODBDownloadPriorityTimeStamp... "
						+ componentProperties.get("ODBDownloadPriorityTimeStamp"));
				PCHelperConstant.setODBDownloadPriorityTimeStamp(componentProperties.get("ODBDownloadPriorityTimeStamp"));
			}

			if (componentProperties.containsKey("moveFileFromBkpToLocalInterval")) {
				logger.debug(".... MOVE_FILES_FROM_BKP_TO_LOCAL_INTERVAL... " + componentProperties.get("moveFileFromBkpToLocalInterval"));
				PCHelperConstant.setMoveFileFromBkpToLocalInterval(componentProperties.get("moveFileFromBkpToLocalInterval"));
				// Logged after the setter so the log shows the value PCHelperConstant actually
				// holds.
				logger.debug(".... PCHELPER_MOVE_FILES_FROM_BKP_TO_LOCAL_INTERVAL... " + PCHelperConstant.getMoveFileFromBkpToLocalInterval());
			}
			
			logger.debug("Job Thread Limit" + PCHelperConstant.getJobThreadLimit());
		} catch (Exception e) {
			logger.error("  ********************EXCEPTION while trying to load " + e);
			throw new IllegalStateException("settings could not be loaded", e);
		}
	}

	
	/**
	 * Fills a new element with defaults: mount path "/mnt/", SSL auth off, which later becomes the
	 * "false" string HttpClientUtil checks, brevity logging on and the global local storage check
	 * off. Any other field keeps whatever a new CloudPropertyElement holds.
	 */
	private void setDefaultValuesToCloudPropertyElement(
			CloudPropertyElement cloudPropertyElement) {
		cloudPropertyElement.setMntParacloudPath("/mnt/");
		cloudPropertyElement.setSslAuthEnabled(false);
		cloudPropertyElement.setBrevityLogging(true);
		cloudPropertyElement.setGlobalCheckForLocalStorage(false);		
	}
}
