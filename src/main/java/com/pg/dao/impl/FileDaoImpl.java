/*
 * Reads the thread count from the Components document whose componentName comes from
 * PCHelperConstant.
 */
package com.pg.dao.impl;

import static com.mongodb.client.model.Filters.eq;

import com.parablu.pcbd.dao.impl.BaseDao;
import com.parablu.pcbd.domain.Components;
import com.pg.dao.FileDao;
import com.pg.helper.constant.PCHelperConstant;

public class FileDaoImpl extends BaseDao implements FileDao {

	/** The thread count ("noOfThreads") of this gateway's Components document, 0 when it has none. */
	@Override
	public long getThreadSize(String cloudName) {
		Components components = collection(Components.class).find(eq("componentName", PCHelperConstant.getComponentName()))
				.first();
		if (components == null || components.getComponentsProperties().get("noOfThreads") == null)
			return 0;
		// Throws NumberFormatException when the stored value is not a plain whole number, such as
		// "8 " or "eight"; only an absent document or key gives 0.
		return Long.parseLong(components.getComponentsProperties().get("noOfThreads"));
	}
}
