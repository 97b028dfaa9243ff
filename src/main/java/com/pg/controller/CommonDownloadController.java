/*
 * Serves portal requests for backed-up content and restore jobs: file, folder and contact-photo
 * downloads, sync folder zips, queuing a mail restore, restore progress, deleting a zip file on
 * disk, and listing mailbox and OneDrive folders through the Graph SDK. Download endpoints first
 * turn query parameters into a DownloadFileTO with getRequestParameters, which Base64-decodes the
 * file name and path. They then hand that object to DownloadService or SyncDownloadService, which
 * write the body straight into the HttpServletResponse. Results reach the caller mostly as HTTP
 * status codes, for example 449 for an empty or missing download, 417 or 455 for a restore that is
 * already in progress, and 507 for missing data. Folder listings build a Graph client from a
 * stored access token, read every page of a user or delta query, and keep folders by display name.
 */
package com.pg.controller;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.MailFolder;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.requests.extensions.IMailFolderCollectionPage;
import com.microsoft.graph.requests.extensions.IMailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IMailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IMailFolderRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserCollectionPage;
import com.microsoft.graph.requests.extensions.IUserRequestBuilder;
import com.parablu.paracloud.element.RestoreEventsElement;
import com.parablu.paracloud.element.RestoreProgressEventsElement;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.MailBackupBatch;
import com.parablu.pcbd.domain.RestoreProgressEvents;
import com.parablu.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.pg.sync.service.impl.SyncDownloadServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Its only instance fields are the injected services, so concurrent requests share nothing but
 * those beans.
 */
@Controller
public class CommonDownloadController  {

	private static Logger logger = LoggerFactory.getLogger(CommonDownloadController.class);
	
	private static final String RESOURCE = "https://outlook.office365.com";
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	
	@Autowired
	private UtilService utilService;

	@Autowired
	private DownloadService downloadService;

	/**
	 * Used only by downloadFolderAsZip for isSync=true zip downloads. setSyncDownloadService can
	 * replace the autowired bean.
	 */
	@Autowired 
	private SyncDownloadService syncDownloadService;
	

	/**
	 * Streams one backup file or folder to the portal. The request must carry isSync, and only
	 * isSync=false is served: a missing flag or isSync=true gives 400. Success means the service
	 * returned a DownloadTO with size > 0, which gives 200 plus an audit record. A null result or
	 * size 0 gives 449, as does a ParacloudBackupException. Any other exception gives 500.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/portal/download/files/", method = RequestMethod.GET)
	public void downloadFileForPortal(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String browserType = request.getHeader("user-agent");
		InputStream inputStream = null;
		try {
			 boolean isSync = false;
			 String isSyncFlag= request.getParameter("isSync");
			// Parsed before any validation. The decoded fileName/filePath and the isFolder flag it
			// sets choose between file and folder download later.
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName =  request.getParameter("loginUserName");
			
			
			String attachmentId = request.getParameter("attachmentId");
			logger.debug(attachmentId+"...loginUserName..."+loginUserName+"....");
			// Boolean.parseBoolean is true only for "true" in any letter case, so values such as
			// "yes" or "1" count as a non-sync request.
			if(!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);

			}else {
				response.setStatus(400);
				return;
			}
			// The query parameter takes precedence. The deviceUUID header is consulted only when
			// the parameter is absent or empty.
			String deviceUUID = request.getParameter("deviceUUID");
			if (StringUtils.isEmpty(deviceUUID)) {
				deviceUUID = request.getHeader("deviceUUID");
			}
			
			DownloadTO downloadTO = null;
			// Cloud 1 is loaded whatever cloudName says; cloudName is only forwarded to the
			// download service.
			Cloud cloud = utilService.getCloud(1);
			
			// Sync content is refused here. Only downloadSyncPortalFile passes isSync=true on to
			// the sync service.
			if(isSync) {
					response.setStatus(400);
					return;
			}else {
				logger.debug(deviceUUID+"<<<Downloading backup file>>>"+request.getParameter("backupID"));
				downloadFileTO.setDeviceUUID(deviceUUID);
				downloadFileTO.setBackupID(request.getParameter("backupID"));
				// The userName query parameter wins. The logged-in user is the fallback owner of
				// the backup.
				if(StringUtils.isEmpty(downloadFileTO.getUserName())) 
					downloadFileTO.setUserName(loginUserName);
				
			
				downloadFileTO.setAttachmentId(attachmentId);
					// The service writes the bytes to the response itself. The returned DownloadTO
					// only reports size, and sometimes the resolved path and name.
					downloadTO = backupFileDownloadForPortal(downloadFileTO, cloud, cloudName, response, browserType);
			}
		

			if (downloadTO != null) {
				logger.debug(" File size after  ...."+downloadTO.getSize());
			}
			// A zero-byte result is treated like a missing one: size 0 or null leads to 449, not
			// 200.
			if (downloadTO != null && downloadTO.getSize() > 0) {
				response.setStatus(200);
				// Path and name resolved by the service replace the request values, so the audit
				// entry names what was actually sent.
				if (!StringUtils.isEmpty(downloadTO.getFilePath()))
					downloadFileTO.setFilePath(downloadTO.getFilePath());
				if (!StringUtils.isEmpty(downloadTO.getFileName()))
					downloadFileTO.setFileName(downloadTO.getFileName());
				// Written only on a successful download, and saveAuditHistory skips it when
				// loginUserName is empty.
				saveAuditHistory(downloadFileTO, loginUserName, cloud);
			} else {
				logger.debug("file download file input stream is null>>>>>>>>>>>$$$$$$$$$$$$ ");
				response.setStatus(449);
			}
		} catch (ParacloudBackupException e) {
			logger.trace("" + e);
			logger.debug(" File not found during download  ...." +e.getMessage());
			// Shares 449 with the empty-download case, so the client cannot tell the two apart by
			// status.
			response.setStatus(449);// file not found in cloud
		} catch (Exception e) {
			logger.trace(""+ e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");
	}
	
	/**
	 * Returns a contact photo as bytes in a ModelAndView rendered by the "jsonview" view. Unlike
	 * downloadFileForPortal, a missing isSync only sets 400 and processing goes on, so the photo
	 * is still fetched and added while the 400 stays. No deviceUUID is read here.
	 */
	@GetMapping(value = "/cloud/{cloudName}/portal/download/files/photo/")
	@ResponseBody
	public ModelAndView getPhoto(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		ModelAndView modelAndView  = new ModelAndView();
		
		modelAndView.setViewName("jsonview");
		try {
			 boolean isSync = false;
			 String isSyncFlag= request.getParameter("isSync");
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName =  request.getParameter("loginUserName");
			
			
			String attachmentId = request.getParameter("attachmentId");
			logger.debug(attachmentId+"...loginUserName..."+loginUserName+"....");
			if(!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);

			}else {
				response.setStatus(400);
			}

			
			DownloadTO downloadTO = null;
			Cloud cloud = utilService.getCloud(1);
			
			
				// The backupID parameter identifies the photo's backup entry. The user name falls
				// back to loginUserName as in the file download.
				logger.debug("<<<Downloading backup file>>>"+request.getParameter("backupID"));
				downloadFileTO.setBackupID(request.getParameter("backupID"));
				if(StringUtils.isEmpty(downloadFileTO.getUserName())) 
					downloadFileTO.setUserName(loginUserName);
				
			
				downloadFileTO.setAttachmentId(attachmentId);
			

			
			
				logger.debug(" end of  download file  Completed for portalModelAndView ....");
			// Exceptions from the service end in the catch below. A null array is still added to
			// the model as is.
			byte[] out = backupFileDownloadPhotoForPortal(downloadFileTO, cloud, cloudName);
		
			modelAndView.addObject(out);
			
			
		} catch (Exception e) {
			logger.trace(""+ e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(500);
			// On failure the caller still gets a byte array: a fixed three-byte placeholder
			// together with status 500.
			byte[] byteaa = {0,1,2};
			modelAndView.addObject(byteaa);
		}
		return modelAndView;
	}
	
	
	/**
	 * Registers a restore request for a device. An unknown actionOnDeviceUUID gives 406 and no
	 * model. If updateRestoreEvents returns an element, a restore is already running: that element
	 * is returned with 417. A null return gives 200 with an empty model, and any exception gives
	 * 500.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/", method = RequestMethod.POST)
	public ModelAndView createRestoreActions(@PathVariable("cloudName") String cloudName,
			@RequestBody RestoreEventsElement restoreEventsElement, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		logger.debug(
				"calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to edit action"
						+ restoreEventsElement.getActionBy());
		try {
			Cloud cloud = utilService.getCloud(1);
			// The path's cloudName is overwritten by cloud 1's name. Only cloudId is used to look
			// up data.
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
			
			logger.debug(restoreEventsElement.getActionOnDeviceUUID()
					+ "calling clouds/{cloudName}/eventHub/events/...  to edit action"
					+ restoreEventsElement.getDestinationDeviceUUID());
			
			Device device = utilService.getDeviceForUUID(cloudId, restoreEventsElement.getActionOnDeviceUUID());
			if (device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			
			// getFileElement() and getActionBy() must be non-null. Otherwise the
			// NullPointerException is caught below and answered with 500.
			logger.debug(restoreEventsElement.getFileElement().isFolder()+"..sss..."+"backupid.. dev.. "+restoreEventsElement.getFileElement().getBackupId()+ "....." + restoreEventsElement.getFileElement().isDevice());
			logger.debug(restoreEventsElement.isSuspendBackup()+"..sss..."+"actionby.... "+restoreEventsElement.getActionBy().toString());
			// Passes the user name of the device's owner, not the person in actionBy, as the owner
			// of the restore.
			RestoreEventsElement updateRestoreEvents = utilService.updateRestoreEvents(cloudId,
					restoreEventsElement, device.getUserName());
			
			// A non-null result is the restore already recorded for this device, so nothing new is
			// started.
			if(updateRestoreEvents != null) {
				modelAndView.addObject(updateRestoreEvents);
				response.setStatus(417);// restore already initiated
				return modelAndView;
			}
			String restorePath = "in place restore ";
			if(!restoreEventsElement.isInPlaceRestore()) {
				restorePath = restoreEventsElement.getDestinationPath();
			}
			
			response.setStatus(200);
		} catch (Exception e) {
			logger.error(".....errorr trying ..." + e.getMessage());
			response.setStatus(500);
		}

		return modelAndView;

	}

	

	/**
	 * Reports restore progress for a device. loginUserName and batchId come from headers, not
	 * query parameters. With a progress record the response is 200 with computed percentages.
	 * Without one, a zeroed element is returned and the status depends on batchId.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getRestoreProgressEvents(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		logger.debug(
				"calling versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/...  to get restoreEvents of "
						+ deviceUUID);

		
		
		
		try {
			Cloud cloud = utilService.getCloud(1);
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
			
			String loginUserName = request.getHeader("loginUserName");
			String batchId = request.getHeader("batchId");
			
			logger.debug(batchId+".... deviceuuid and user ..."+deviceUUID+"...."+loginUserName);
			// Looked up by device and the header's loginUserName. A missing or wrong header simply
			// yields no record.
			RestoreProgressEvents restoreProgressEvents = utilService.getRestoreEventProgressByUUID(cloudId, deviceUUID, loginUserName);
			RestoreProgressEventsElement restoreProgressEventsElement = null ;
			if (restoreProgressEvents == null) {
				logger.error("... restore not started ... ");
				// Every field is filled explicitly so that a client always sees empty strings and
				// zeros, never null, before progress exists.
				restoreProgressEventsElement = new RestoreProgressEventsElement();
				restoreProgressEventsElement.setDeviceUUID(deviceUUID);
				restoreProgressEventsElement.setFolderName("");
				restoreProgressEventsElement.setUserName("");
				restoreProgressEventsElement.setCurrentFolderPath("");
				restoreProgressEventsElement.setRestoredFiles(0);
				restoreProgressEventsElement.setRestoredFilesForFolder(0);
				restoreProgressEventsElement.setRestoredPctForFolder(0);
				restoreProgressEventsElement.setSize(0);
				restoreProgressEventsElement.setSubject("");
				restoreProgressEventsElement.setTotalNoOfFilesForRestore(0);
				restoreProgressEventsElement.setTotalNoOfRestoreFilesForFolder(0);
				restoreProgressEventsElement.setTotalRestorePct(0);
				modelAndView.addObject(restoreProgressEventsElement);
				logger.debug("... backupbatch id ...."+batchId);
				// 202 means the batch exists and is a RESTORE job that has not reported progress
				// yet. 204 means no batchId was sent. If batchId names a missing batch or another
				// job type, no status is set and the container default applies.
				if(!StringUtils.isEmpty(batchId)) {
					BackupBatch backupBatch = utilService.getBackupBatchById(cloudId, batchId);
					if(backupBatch!=null && "RESTORE".equals(backupBatch.getJobType()))
						response.setStatus(202);
				}else {
					response.setStatus(204);
				}
			} else {
				restoreProgressEventsElement = new RestoreProgressEventsElement();
				// Copies properties that share a name and type, so counters and names come across.
				// The percentages are then recomputed below.
				BeanUtils.copyProperties(restoreProgressEvents, restoreProgressEventsElement);
				// A percentage is computed only when both counts are non-zero, which also keeps
				// getPercentageCompleted from dividing by zero. Example: 160 files in total, 40
				// restored gives 25.
				if(restoreProgressEventsElement.getTotalNoOfFilesForRestore() == 0 || restoreProgressEventsElement.getRestoredFiles() == 0){
					restoreProgressEventsElement.setTotalRestorePct(0);
				}else {
					restoreProgressEventsElement.setTotalRestorePct(getPercentageCompleted(restoreProgressEventsElement.getTotalNoOfFilesForRestore(),restoreProgressEventsElement.getRestoredFiles()));
				}
				
				// Same rule at folder level. Example: 7 restored of 9 in the current folder gives
				// 700/9 = 77 after truncation.
				if(restoreProgressEventsElement.getRestoredFilesForFolder() == 0 || restoreProgressEventsElement.getTotalNoOfRestoreFilesForFolder() == 0){
					restoreProgressEventsElement.setRestoredPctForFolder(0);
				}else {
					restoreProgressEventsElement.setRestoredPctForFolder(getPercentageCompleted(restoreProgressEventsElement.getTotalNoOfRestoreFilesForFolder(),restoreProgressEventsElement.getRestoredFilesForFolder()));
				}
				
				logger.debug("....pct... "+restoreProgressEventsElement.getTotalNoOfFilesForRestore()+"...."+restoreProgressEventsElement.getRestoredFiles()+ "...."+restoreProgressEventsElement.getTotalRestorePct());

				modelAndView.addObject(restoreProgressEventsElement);
				response.setStatus(200);
			}
		} catch (Exception e) {
			logger.error("" + e.getMessage());
			response.setStatus(500);
			// Returning null with 500 means no model is rendered for a failed lookup.
			return null;
		}

		return modelAndView;

	}
	
	
	/**
	 * Integer percentage of restored files, truncated toward zero: 2 of 3 gives 200/3 = 66.
	 * Callers must pass a non-zero total. The result is not capped, so 5 restored of 4 gives 125.
	 */
	private long getPercentageCompleted(long totalNoOfFiles, long noOfFilesRestored) {
		logger.debug("..calling getPercentageCompleted.."+totalNoOfFiles+"...."+noOfFilesRestored);
		long percentage = 100;
		percentage  = (noOfFilesRestored*100)/totalNoOfFiles;
		logger.debug("..percentage.."+percentage);
		return percentage;
	}
	
	//***FOR MAIL ***
	@RequestMapping(value = "/cloud/{cloudName}/inPlaceRestore/mail/", method = RequestMethod.GET)
	public void inPlaceRestoreForMail(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		// Queues an in-place mail restore rather than returning content. The mailbox comes from
		// userName, and the mail from backupID within that mailbox. The request is refused with
		// 507 when either is missing and with 455 when a MailBackupBatch already exists for the
		// mail's device. Otherwise a STARTED batch and a RESTORE_CREATED event are saved together
		// and 200 is returned.
		logger.debug(" ... start of inplace restore  ....");
		String browserType = request.getHeader("user-agent");
		try {
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName = request.getParameter("loginUserName");
			String deviceUUID = request.getParameter("deviceUUID");
			String userName = request.getParameter("userName");
			// no mailbox given: refused, as for a mail that is not there
			if(StringUtils.isEmpty(userName) || userName.equalsIgnoreCase("undefined")) {
				response.setStatus(507);
				return;
			}
			
			if (StringUtils.isEmpty(deviceUUID)) {
				deviceUUID = request.getHeader("deviceUUID");
			}
			logger.debug(deviceUUID + "..uuid ....loginUserName..."+loginUserName+"...."+userName);
			Cloud cloud = utilService.getCloud(1);
		
			boolean isFolder = false;
			// Read directly from the request. The local flag, not the one getRequestParameters
			// stored in downloadFileTO, goes into the batch. It defaults to false when absent.
			if(request.getParameter("isFolder")!=null) {
				isFolder = Boolean.parseBoolean(request.getParameter("isFolder"));
			}
			String backupId = request.getParameter("backupID");
			
			logger.debug(isFolder+" bool <<<Downloading backup file>>>"+backupId);
			downloadFileTO.setBackupID(backupId);
			if(StringUtils.isEmpty(downloadFileTO.getUserName())) 
				downloadFileTO.setUserName(loginUserName);
			
			// The user is looked up in cloud 1 by mailbox name and must exist; a null user fails
			// at the next line and ends in 500.
			User user = utilService.getUserInfoByName(1,userName);
			logger.debug("....user..... "+user.getUserName());
			// The mailbox owner's userName, not the logged-in user, scopes the lookup, so an
			// administrator can restore another user's mail.
			BackupFile backupFile = downloadService.getBackupFileForId(cloud.getCloudId(), userName, backupId);		
			if(backupFile == null) {
				logger.error(".... mail does not exists.... ");
				response.setStatus(507);
				return;
			}
			
			// At most one pending mail batch per device: any existing batch for the mail's device
			// blocks a new restore.
			MailBackupBatch backupBatch = utilService.getMailBackupBatch(cloud.getCloudId(),backupFile.getDeviceUUID());
			if(backupBatch!=null) {
				logger.error(".... Already a restore is  running .... ");
				response.setStatus(455);
				return;
			}
			
			// The batch records both the mailbox owner (userName) and the requester
			// (restoreByUserName), plus the owner's policy name from the User record.
			backupBatch = new MailBackupBatch();
			backupBatch.setStatus(MailBackupBatch.STATUS.STARTED.name());
			backupBatch.setDeviceUUID(backupFile.getDeviceUUID());
			// getBackupId() must be non-null here or the NullPointerException turns into 500.
			backupBatch.setBackupId(backupFile.getBackupId().toString());
			backupBatch.setFolder(isFolder);
			backupBatch.setUserName(userName);
			backupBatch.setOfficePolicyName(user.getOdbPolicyName());
			backupBatch.setRestoreByUserName(loginUserName);
			
			// Needed for event hub events.
			EventHub eventHub= new EventHub();
			// The requester is the actor. The target user and device are taken from the stored
			// backup file, not from request parameters.
			eventHub.setActionBy(loginUserName);
			eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
			eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
			eventHub.setActionToUserName(backupFile.getUserName());
			eventHub.setActionToDeviceUUID(backupFile.getDeviceUUID());
			eventHub.setOdStatus(EventHub.ODSTATUS.RESTORE_STARTED.toString());
			
			// Batch and event are handed over in one call, so both are saved together or the
			// exception path gives 500.
			utilService.saveMailBackupBatch(cloud.getCloudId(), backupBatch,eventHub);
			response.setStatus(200);

		} catch (Exception e) {
			logger.error("..... UNALBE TO INITIATE A RESTORE .... " + e.getMessage());
			response.setStatus(500);
		}
		logger.debug(" ... end of inplace restore  ....");
	}
	
	/**
	 * Records a "Downloaded file" audit entry by the portal, and only when loginUserName is
	 * non-empty. The object is path + "/" + name, e.g. "/Docs" and "a.txt" give "/Docs/a.txt". A
	 * null part appears as the text "null" because of string concatenation.
	 */
	private void saveAuditHistory(DownloadFileTO downloadFileTO, String loginUserName, Cloud cloud) {
		if (!StringUtils.isEmpty(loginUserName)) {
			AuditHistory auditHistory = new AuditHistory();
			StringBuilder action = new StringBuilder("Downloaded file ");
			auditHistory.setAction(action.toString());
			auditHistory.setActionByUserName(loginUserName);
			auditHistory.setActionOnObject(downloadFileTO.getFilePath() + "/"
					+ downloadFileTO.getFileName());
			auditHistory.setTimestamp(System.currentTimeMillis());
			auditHistory.setActionUsingObject("Portal");
			auditHistory.setActionType(4);
			logger.debug("Action type" + auditHistory.getActionType());
			utilService.saveAudit(cloud.getCloudId(), auditHistory);
		}
	}

	/**
	 * The isFolder flag parsed by getRequestParameters decides the route. Folder downloads are not
	 * given cloudName.
	 */
	private DownloadTO backupFileDownloadForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			HttpServletResponse response, String browserType) {
		if (!downloadFileTO.isFolder()) {
			return downloadService.downloadBackupFileForPortal(downloadFileTO, cloud, cloudName, response, browserType);
		} else {
			return downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, response, browserType);
		}
	}
	
	/**
	 * Photos always go through downloadContactsPhotoForPortal, with an empty string as the last
	 * argument.
	 */
	private byte[] backupFileDownloadPhotoForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName) {
		
			return downloadService.downloadContactsPhotoForPortal(downloadFileTO, cloud, cloudName,  "");
		
	}

	/**
	 * Builds the transfer object from query parameters. filePath and fileName are Base64-decoded
	 * as UTF-8 only when non-empty, so an empty value stays empty. userName, gatewayName and
	 * actionType are copied raw. isFolder is set only when present, so the object's default holds
	 * otherwise.
	 */
	private DownloadFileTO getRequestParameters(HttpServletRequest request, String cloudName) {
		DownloadFileTO downloadFileTO = new DownloadFileTO();
		String actionType = request.getParameter("actionType");
		String filePath = request.getParameter("filePath");
		if(!StringUtils.isEmpty(filePath)) {
			filePath = decodeBase64UTFString(request.getParameter("filePath"));
		}
		
		String userName = request.getParameter("userName");
		String fileName = request.getParameter("fileName");
		if(!StringUtils.isEmpty(fileName)) {
			 fileName = decodeBase64UTFString(request.getParameter("fileName"));
		}
		String gatewayName = request.getParameter("gatewayName");
		
		String isFolder = request.getParameter("isFolder");
		if (!StringUtils.isEmpty(isFolder)) {
			downloadFileTO.setFolder(Boolean.parseBoolean(isFolder));
		}
		downloadFileTO.setCloudName(cloudName);
		downloadFileTO.setFileName(fileName);
		downloadFileTO.setFilePath(filePath);
		downloadFileTO.setGatewayName(gatewayName);
		downloadFileTO.setUserName(userName);
		downloadFileTO.setActionType(actionType);
	
		return downloadFileTO;
	}

	

	

	/**
	 * Decodes Base64 text into a UTF-8 string, e.g. "aGVsbG8=" gives "hello". UTF-8 is a charset
	 * every Java platform must support, so the catch, which returns the input unchanged, is not
	 * expected to run.
	 */
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;

	}
	
	/**
	 * Sends a folder as a zip attachment. With isSync=true the sync service builds it from
	 * syncRevisionId, otherwise the backup folder download is used. Headers are set here before
	 * the service writes the body. The service sets the success status, and this method only sets
	 * 500 on an exception.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/download/folderAsZip/", method = RequestMethod.GET)
	public void downloadSyncPortalFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		InputStream inputStream = null;
		String browserType = request.getHeader("user-agent");

		try {
			String fileName = "";
			String syncRevisionId = "";
			String filePath = "";
			String userName = "";
			String gatewayName = "";
			String sourceDeviceUUID = "";
			boolean isFolder = false;
			boolean isSync = false;
			Map<String, String[]> parameters = request.getParameterMap();
			// Parameter names are matched case-insensitively. A repeated key keeps its last value,
			// e.g. fileName=a&fileName=b leaves "b". These raw values are not Base64-decoded.
			for (String key : parameters.keySet()) {
				logger.debug("....key...." + key);
				String[] vals = parameters.get(key);
				for (String val : vals) {
					logger.debug("....val...." + val);
					if ("fileName".equalsIgnoreCase(key)) {
						fileName = val;
					}
					if("syncRevisionId".equalsIgnoreCase(key))
						syncRevisionId = val;
					if ("filePath".equalsIgnoreCase(key)) {
						filePath = val;
					}
					if ("userName".equalsIgnoreCase(key)) {
						userName = val;
					}

					if ("isFolder".equalsIgnoreCase(key)) {
						isFolder = Boolean.parseBoolean(val);
					}
					if ("isSync".equalsIgnoreCase(key)) {
						isSync = Boolean.parseBoolean(val);
					}
					if ("deviceUUID".equalsIgnoreCase(key)) {
						sourceDeviceUUID = val;
					}
				}
			}
			// Unlike the loop values above, this object holds the decoded fileName and filePath,
			// and those decoded values are used for headers and the download.
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			// For this endpoint the sync revision id is used as the backup id, and the deviceUUID
			// parameter becomes the source device.
			downloadFileTO.setBackupID(syncRevisionId);
			downloadFileTO.setDeviceUUID(sourceDeviceUUID);
			logger.debug(syncRevisionId+" Filename ..." + downloadFileTO.getFileName());
			logger.debug(syncRevisionId+"  DOWNLOAD FILE  STARTED for portal1 ...." + fileName);

			String deviceUUID = "Portal";
			DownloadTO downloadTO = null;
			String saltKey = utilService.getEncryptionKey(1, "sync");
			Cloud cloud = utilService.getCloud(1);

			
		
			// All headers must be set before the service starts writing the body, because headers
			// cannot change once the response is committed.
			response.addHeader("Pragma", "public");
			response.addHeader("Expires", String.valueOf(200));
			response.addHeader("Cache-Control",
					"must-revalidate, post-check=0, pre-check=0");
			// Firefox gets the RFC 5987 filename* form with UTF-8, Chrome a bare filename, and
			// others a quoted one. Example: name "Reports" gives attachment;
			// filename="Reports.zip" for other browsers.
			if (browserType != null && browserType.contains("Firefox")) {
				response.setHeader("Content-Disposition",
						"attachment" + "; filename*=UTF-8''" + downloadFileTO.getFileName() + ".zip");
			} else if (browserType != null && browserType.contains("Chrome")) {
				response.setHeader("Content-Disposition",
						"attachment" + "; filename=" + downloadFileTO.getFileName() + ".zip");

			} else {
				response.setHeader("Content-Disposition",
						"attachment" + "; filename=\"" + downloadFileTO.getFileName() + ".zip\"");
			}
			response.addHeader("Content-Transfer-Encoding",
					"binary");
			// Also sends the zip name in a plain "filename" header.
			response.addHeader("filename",
					downloadFileTO.getFileName()+ ".zip");
			response.addHeader("Content-Transfer-Encoding" + "sdasda",
					"binary");
			response.setContentType("application/octet-stream");
		
			
			
			// The returned DownloadTO is not checked; the status written by the service stands
			// unless an exception occurs.
			downloadTO = downloadFolderAsZip(cloud, userName, downloadFileTO.getFileName(), downloadFileTO.getFilePath(), saltKey, deviceUUID,syncRevisionId, response, browserType, isSync, downloadFileTO);
		} catch (Exception e) {
			logger.error("error trying to download folder..."+e);
			response.setStatus(500);
		} finally {
			
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");
	}

	/**
	 * isSync picks the service. The sync path takes the decoded name and path, the revision id and
	 * the userName from the parameter loop. The backup path takes only the DownloadFileTO.
	 */
	private DownloadTO downloadFolderAsZip(Cloud cloud, String userName, String fileName, String filePath,
			String saltKey, String deviceUUID,String syncRevisionId, HttpServletResponse response, String browserType, boolean isSync, DownloadFileTO downloadFileTO) {
		if(isSync) {
			return syncDownloadService.downloadZipSyncFileForPortal(cloud, fileName, filePath, syncRevisionId, userName,response);
		}else {
			return downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, response, browserType);
		}
	}

	/**
	 * Takes the concrete implementation and overrides the autowired bean.
	 */
	public void setSyncDownloadService(SyncDownloadServiceImpl syncDownloadService) {
		this.syncDownloadService = syncDownloadService;
	}
	
	/**
	 * Deletes a file on the server given by the filePath header, taken raw and not Base64-decoded,
	 * unlike query paths. 200 only if the file existed and delete() returned true, otherwise 507.
	 * A missing header makes new File(null) throw NullPointerException, which ends in 500.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/delete/zipFile/", method = RequestMethod.DELETE)
	public void deleteZipFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String filePath = request.getHeader("filePath");
		try {
			logger.debug("filePath...."+filePath);
			File file = new File(filePath);
			if(file.exists() && file.delete()) {
				response.setStatus(200);
			}else {
				logger.debug("File not presnt or not deleted..."+filePath);
				response.setStatus(507);
			}
			
		} catch (ParacloudBackupException e) {
			logger.trace("" + e);
			logger.debug(" File not found during download  ...." +e.getMessage());
			response.setStatus(449);// file not found in cloud
		} catch (Exception e) {
			logger.trace("" + e);
			response.setStatus(500);
		}
		logger.debug(" end of  download file  delete for portal ....");
	}
	
	
	/**
	 * Lists mail folders of the device owner's mailbox. With no folderpath header it returns
	 * top-level folder names. With a slash path such as "Inbox/Projects" it returns that folder's
	 * child names. An unknown device gives 406, and any Graph or lookup failure gives 500.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/mail/folders/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getMailFolders(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");
		logger.debug(folderpath+" head calling versions/{versionNumber}/clouds/{cloudName}/mail/folders/{deviceUUID}...  to get child folders of "
						+ deviceUUID);
		try {
			
			
			Cloud cloud = utilService.getCloud(1);
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
			
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			// The owner is looked up in cloud 1 by the device's user name. The ODB login id, when
			// set, replaces the e-mail address used to find the Graph user.
			User userObj = utilService.getUserInfoByName(1, device.getUserName());
			String userMail = userObj.getEmailId();
			if(!StringUtils.isEmpty(userObj.getOdbLoginId())) {
				userMail = userObj.getOdbLoginId();
			}
			
			
			logger.debug(".... trying to get folders..... "+device.getUserName());
			String accessToken = utilService.getAccessTokenForODBBackup(cloud.getCloudId());
			IGraphServiceClient graphClient = getGraphClient(accessToken);
			IUserCollectionPage iUserCollectionPage = graphClient.users()
					.buildRequest().get();

			// Starts from the first page and follows nextPage links until none remain, so every
			// directory user is held in memory before matching.
			List<com.microsoft.graph.models.extensions.User> currentPage = new ArrayList<>(iUserCollectionPage.getCurrentPage());
			while (iUserCollectionPage.getNextPage() != null) {
				iUserCollectionPage = iUserCollectionPage.getNextPage().buildRequest().get();
				currentPage.addAll(iUserCollectionPage.getCurrentPage());
			}
			com.microsoft.graph.models.extensions.User userFound = null;
			for (com.microsoft.graph.models.extensions.User user : currentPage) {

				// In effect the mail must be non-null and equal userMail ignoring case. If several
				// users match, the last one wins. If none match, userFound stays null and the id
				// access below ends in 500.
				if (user.mail != null
						&& (user.mail==null || user.mail.equalsIgnoreCase(userMail))) {
					logger.debug(user.mail + ".... "+ user.displayName+"..."+user.id);
					userFound = user;
				}
			}
			
			if(StringUtils.isEmpty(folderpath)) {
				List<String> folders = getParentMailFolders(graphClient,userFound.id);
				modelAndView.addObject(folders);
			}else	{
				// Maps slash-joined display-name paths to folder ids, so folderpath must match a
				// key exactly, including letter case.
				Map<String, String> exisfolderPathMap = getExistingFoldersID(graphClient, userFound.id);
				String folderId = exisfolderPathMap.get(folderpath);
				logger.debug("..... id ..."+folderId);
				List<String> childFolders = getExistingChildFolders(graphClient,userFound.id,folderId);
				modelAndView.addObject(childFolders);
				logger.debug("...size of child.."+childFolders.size());
			}
			response.setStatus(200);

			return modelAndView;
		} catch (Exception e) {
			logger.error("...error trying to get folders......"+e.getMessage());
			response.setStatus(500);
		}

		return null;

	}
	
	/**
	 * Returns display names of the direct children of folderId, read through a delta query on its
	 * childFolders. Names containing any of the listed words are dropped.
	 */
	private static List<String> getExistingChildFolders(IGraphServiceClient graphClient, String userId,String folderId) {
		
		List<String> childFolderName = new ArrayList<String>();
		IUserRequestBuilder users = graphClient.users(userId);
		
		IMailFolderRequestBuilder mailFolders = users.mailFolders(folderId);
		
		String deltaLink = "";
		IMailFolderDeltaCollectionPage deltaPage = mailFolders.childFolders().delta().buildRequest().get();
		
		boolean isNextPageExists = false;
		List<MailFolder> currentPage = null;
		List<MailFolder> listItems = new ArrayList<>();
		int i = 0;

		// collect all pages of the delta query
		do {
			// Each round adds the current page. The loop stops when there is no next page, or when
			// the page just added was empty.
			currentPage = deltaPage.getCurrentPage();
			listItems.addAll(currentPage);

			deltaLink = deltaPage.deltaLink();

			// A page without a deltaLink is an intermediate page of a delta round, so
			// getNextPage() is used here without a null check.
			if (deltaLink == null) {
				String requestUrl = deltaPage.getNextPage()
						.getRequestUrl();
				String path = requestUrl.replaceFirst(graphClient.getServiceRoot(), "");
				deltaLink = path;
			}
			if (deltaPage.getNextPage() == null)
				break;
			else {
				deltaPage = deltaPage.getNextPage().buildRequest().get();
				i++;
				if (currentPage.size() > 0)
					isNextPageExists = true;
				else
					break;
			}
		} while (isNextPageExists);

		for (MailFolder fol : listItems) {
			String folderName = fol.displayName;
			
			System.out.println("...all name... "+folderName);
			// contains() is case-sensitive and matches substrings, so "My Files" is dropped
			// because it contains "Files", while "files" is kept.
			if (!(folderName.contains("Contacts") || folderName.contains("Calendar") 
					|| folderName.contains("Yammer Root") || folderName.contains("Outbox") ||
					folderName.contains("Journal")  || folderName.contains("Team Chat") || folderName.contains("Files") ||
					folderName.contains("Companies") || folderName.contains("PersonMetadata") || folderName.contains("Feeds") ||
				folderName.contains("Inbound") || folderName.contains("Outbound") || folderName.contains("Recipient Cache")||
				folderName.contains("Conversation History") )) 
			{
				childFolderName.add(fol.displayName);
				
			}
		}
		System.out.println("...total folders.. "+childFolderName.size());
		return childFolderName;

	}
	
	/**
	 * Builds a map from slash paths to folder ids for the whole mailbox. Folders whose parent is
	 * named "Top of Information Store" are entered under their own name. Any folder with children
	 * is expanded by addChildFolders into paths such as "Inbox/Projects". A later put under the
	 * same path replaces the earlier id.
	 */
	static Map<String, String> getExistingFoldersID(IGraphServiceClient graphClient, String userId) {

		// Get the mail folders for a user by ID
		IUserRequestBuilder users = graphClient.users(userId);
		IMailFolderCollectionRequestBuilder mailFolders = users.mailFolders();

		String deltaLink = "";
		IMailFolderDeltaCollectionPage deltaPage = mailFolders.delta().buildRequest().get();
		
		boolean isNextPageExists = false;
		List<MailFolder> currentPage = null;
		List<MailFolder> listItems = new ArrayList<>();
		int i = 0;

		do {
			currentPage = deltaPage.getCurrentPage();
			listItems.addAll(currentPage);

			deltaLink = deltaPage.deltaLink();

			if (deltaLink == null) {
				String requestUrl = deltaPage.getNextPage()
						.getRequestUrl();
				String path = requestUrl.replaceFirst(graphClient.getServiceRoot(), "");
				deltaLink = path;
			}
			if (deltaPage.getNextPage() == null)
				break;
			else {
				deltaPage = deltaPage.getNextPage().buildRequest().get();
				i++;
				if (currentPage.size() > 0)
					isNextPageExists = true;
				else
					break;
			}
		} while (isNextPageExists);
		
		Map<String,String> folderPathMap = new HashMap<String,String>();
		List<MailFolder> sublistItems = new ArrayList<>();
		listItems.forEach(fol -> {
			// One extra GET per folder fetches its parent, so the request count grows with the
			// number of folders.
			MailFolder folderval = mailFolders.byId(fol.parentFolderId).buildRequest().get();
			
				if(folderval.displayName.equalsIgnoreCase("Top of Information Store")) {
					folderPathMap.put(fol.displayName, fol.id);
				}
				if (fol.childFolderCount.intValue() > 0) {
					addChildFolders(mailFolders, sublistItems, folderPathMap, fol);
				}
		});
		
		logger.debug("...total folders.. "+folderPathMap.size());
		return folderPathMap;

	}
	/**
	 * Adds fol and, recursively, all its descendants to folderPathMap. Every page of fol's
	 * children is read first. fol is entered under its bare display name only if its id is not
	 * already a value in the map. Each child is then keyed by its parent's stored path plus its
	 * own name.
	 */
	private static void addChildFolders(IMailFolderCollectionRequestBuilder mailFolders,
			List<MailFolder> sublistItems, Map<String, String> folderPathMap, MailFolder fol) {
		IMailFolderCollectionPage iMailFolderCollectionPage2 = mailFolders.byId(fol.id).childFolders().buildRequest().get();
		List<MailFolder> currentPage2 = new ArrayList<>(iMailFolderCollectionPage2.getCurrentPage());
		while (iMailFolderCollectionPage2.getNextPage() != null) {
			iMailFolderCollectionPage2 = iMailFolderCollectionPage2.getNextPage().buildRequest().get();
			currentPage2.addAll(iMailFolderCollectionPage2.getCurrentPage());
		}
			String parentPath1 = getPathForId(folderPathMap, fol.id);
			// Inside this branch parentPath1 is always empty, so the folder is stored under its
			// bare display name.
			if(StringUtils.isEmpty(parentPath1)) {
				
				String pathva = fol.displayName;
				if(!StringUtils.isEmpty(parentPath1)) {
					pathva = parentPath1+"/"+fol.displayName;
				}
				folderPathMap.put(pathva ,fol.id);
			}
			currentPage2.forEach(chfol->{
				// The child's parent is usually fol, whose path was just ensured above, so the
				// child lands under fol's full path.
				String parentPath = getPathForId(folderPathMap, chfol.parentFolderId);
				String path = getPath(fol,chfol,parentPath);
				folderPathMap.put(path ,chfol.id);
				if(chfol.childFolderCount.intValue() > 0) {
					addChildFolders(mailFolders, sublistItems,folderPathMap, chfol);
					sublistItems.addAll(currentPage2);
				}
			});

			sublistItems.addAll(currentPage2);
	}
	/**
	 * Reverse lookup by id with a linear scan. It returns the first key found, in unspecified
	 * HashMap order if two paths share an id, or null when the id is absent.
	 */
	private static String getPathForId(Map<String, String> folderPathMap, String id) {
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			if (entry.getValue().equals(id))
				return entry.getKey();
		}
		return null;
	}

	/**
	 * With no known parent path the child sits under fol's name, e.g. "Inbox" and "Projects" give
	 * "Inbox/Projects". With parentPath "Archive/Old" the result is "Archive/Old/Projects".
	 */
	private static String getPath(MailFolder fol, MailFolder chfol,String parentPath) {
		String path = fol.displayName+"/"+chfol.displayName;
		if(!StringUtils.isEmpty(parentPath)) {
			path = parentPath+"/"+chfol.displayName;
		}
		return path;
	}

	/**
	 * Returns names of mailbox folders whose parent is "Top of Information Store", after the same
	 * name filter used for child folders. The delta paging matches the other folder readers.
	 */
	private static List<String> getParentMailFolders(IGraphServiceClient graphClient, String userId) {

		List<String> folderNames= new ArrayList<String>();
		IUserRequestBuilder users = graphClient.users(userId);
		IMailFolderCollectionRequestBuilder mailFolders = users.mailFolders();

		String deltaLink = "";
		IMailFolderDeltaCollectionPage deltaPage = mailFolders.delta().buildRequest().get();
		
		boolean isNextPageExists = false;
		List<MailFolder> currentPage = null;
		List<MailFolder> listItems = new ArrayList<>();
		int i = 0;

		do {
			currentPage = deltaPage.getCurrentPage();
			listItems.addAll(currentPage);

			deltaLink = deltaPage.deltaLink();

			if (deltaLink == null) {
				String requestUrl = deltaPage.getNextPage()
						.getRequestUrl();
				String path = requestUrl.replaceFirst(graphClient.getServiceRoot(), "");
				deltaLink = path;
			}
			if (deltaPage.getNextPage() == null)
				break;
			else {
				deltaPage = deltaPage.getNextPage().buildRequest().get();
				i++;
				if (currentPage.size() > 0)
					isNextPageExists = true;
				else
					break;
			}
		} while (isNextPageExists);
		
		Map<String,String> folderPathMap = new HashMap<String,String>();
		for (MailFolder fol : listItems) {

			// The parent is fetched before the name filter, so filtered-out folders still cost one
			// GET each.
			MailFolder folderval = mailFolders.byId(fol.parentFolderId).buildRequest().get();
				String folderName = fol.displayName;
				
				
				if (!(folderName.contains("Contacts") || folderName.contains("Calendar") 
						|| folderName.contains("Yammer Root") || folderName.contains("Outbox") ||
						folderName.contains("Journal")  || folderName.contains("Team Chat") || folderName.contains("Files") ||
						folderName.contains("Companies") || folderName.contains("PersonMetadata") || folderName.contains("Feeds") ||
					folderName.contains("Inbound") || folderName.contains("Outbound") || folderName.contains("Recipient Cache") 
					|| folderName.contains("Conversation History"))) 
				{
					if (folderval.displayName.equalsIgnoreCase("Top of Information Store")) {
						folderNames.add(fol.displayName);
					}
					
				}
		
		}
		
		logger.debug("...total folders.. "+folderPathMap.size());
		
		for(String entry: folderNames) {
			logger.debug("...all paths....."+entry);
		}
		return folderNames;

	}
	
	/**
	 * Lists folder names in the OneDrive of the device owner at the path in the folderpath header.
	 * An empty path or "/" means the drive root. An unknown device gives 406 and failures give
	 * 500.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getOneDriveFolders(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");
		logger.debug(folderpath+" head calling versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}...  to get child folders of "
						+ deviceUUID);
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
			
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			
		
			String accessToken = utilService.getAccessTokenForODBBackup(cloud.getCloudId());
			IGraphServiceClient graphClient = getGraphClient(accessToken);
			// The ODB login id is preferred and the e-mail address is the fallback, the same order
			// as for mail folders.
			User user = utilService.getUserInfoByName(cloudId, device.getUserName());
			String emailId = user.getOdbLoginId();
			if(StringUtils.isEmpty(emailId)) {
				emailId = user.getEmailId();
			}
			List<String> folders = getFoldersForOneDrivePath(graphClient,emailId,folderpath);
			modelAndView.addObject(folders);
			response.setStatus(200);
			return modelAndView;
		
		} catch (Exception e) {
			logger.error("...unable to get folders...."+e.getMessage());
			response.setStatus(500);
		}
		return null;
	}
	
	/**
	 * Finds the Graph user by mail (at most one result), opens that user's drive, and returns the
	 * names of the folder items under path. An unmatched mail returns an empty list. A
	 * GraphServiceException is logged and rethrown, so the endpoint answers 500.
	 */
	private List<String> getFoldersForOneDrivePath(IGraphServiceClient graphClient, String userMail,String path) {
		List<String> folders = new ArrayList<>();
		try {
			com.microsoft.graph.models.extensions.User userFound = null;
			List<Option> requestOptions = new ArrayList<Option>();
			// single quotes are doubled so the mail value stays a literal in the OData filter
			String filterMail = userMail == null ? null : userMail.replace("'", "''");
			// Example: a'b becomes the filter mail eq 'a''b'. A null mail becomes the text null
			// inside the quotes.
			requestOptions.add(new QueryOption("$filter", "mail eq '" + filterMail + "'"));
			IUserCollectionPage iUserCollectionPage = graphClient.users()
			          .buildRequest(requestOptions)
			          .top(1)
			          .get();
			
			Iterator iterator = iUserCollectionPage.getCurrentPage().iterator();
		
			if(iterator.hasNext()){
				
				com.microsoft.graph.models.extensions.User userObj = (com.microsoft.graph.models.extensions.User) iterator.next();
				logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);  
				userFound = userObj;
			}
			
			if(userFound == null) {
				logger.error("... user not found ...");
				return new ArrayList<>();
			}
			
			// Get the Drive for the user
			Drive drive = graphClient.users(userFound.id)
	        .drive()
	        .buildRequest()
	        .get();
			String driveId = drive.id;
			DriveItem item = null;
			IDriveItemCollectionPage iDriveItemCollectionPage = null;
			if(!StringUtils.isEmpty(path)  && !path.equalsIgnoreCase("/")) {
				
				// Uses drive path addressing, e.g. "Documents/Reports" gives
				// /drives/{driveId}/root:/Documents/Reports. The item's id is then used to list
				// its children.
				item = graphClient.customRequest("/drives/" + driveId + "/root:/" + path, DriveItem.class).buildRequest().get();
		        iDriveItemCollectionPage = graphClient.users(userFound.id).drive().items(item.id).children().buildRequest().get(); 
			}else {
				iDriveItemCollectionPage = graphClient.drives(driveId).root().children().buildRequest().get();
			}
			
			
	        while(iDriveItemCollectionPage!=null) {
	        	
	        	List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
		        for (DriveItem driveItem : currentPage) {
					// Only items carrying a folder facet are kept; files are skipped.
					if (driveItem.folder != null) {
						logger.debug("..... items... "+driveItem.name);
						folders.add(driveItem.name);
					}
				}
		        // Follows nextPage links until none remain, so folders on later pages are
		        // included.
		        iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage() == null ? null : iDriveItemCollectionPage.getNextPage().buildRequest().get();
	        }
	        
	   
		}catch(GraphServiceException e) {
			logger.error(".... error trying to get folders... "+e.getMessage());
			throw e;
		}
		return folders;
		
	}
	
	
	/**
	 * Builds a new client on each call, with Graph.getInstance(accessToken) as the authentication
	 * provider. The service root is set to PCHelperConstant.getGraphUrl(), and the delta loops
	 * strip that same root from next-page URLs.
	 */
	private IGraphServiceClient getGraphClient(String accessToken) {
		Graph graph = Graph.getInstance(accessToken);
		IGraphServiceClient graphClient = GraphServiceClient.builder().authenticationProvider(graph).buildClient();
		graphClient.setServiceRoot(PCHelperConstant.getGraphUrl());

		return graphClient;
	}
}
