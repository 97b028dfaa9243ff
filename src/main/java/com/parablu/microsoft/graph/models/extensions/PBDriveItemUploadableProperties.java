package com.parablu.microsoft.graph.models.extensions;

import com.microsoft.graph.models.extensions.DriveItemUploadableProperties;

/**
 * Upload-session properties with an unserialised conflictBehavior field (the rule travels in additionalDataManager).
 */
public class PBDriveItemUploadableProperties extends DriveItemUploadableProperties {

	public transient String conflictBehavior;

}
