/*
 * Service that forwards component and cloud-property calls to two DAOs, which are injected through
 * the setters and must be set before any service method runs. Its only logic of its own turns a
 * stored cloud-properties record into a property element by copying the matching bean properties.
 */
package com.pg.service.impl;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.ComponentDao;
import com.parablu.pcbd.dao.impl.CloudDaoImpl;
import com.parablu.pcbd.domain.CloudProperties;
import com.parablu.pcbd.domain.Components;
import com.pg.service.ComponentSettingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class ComponentSettingServiceImpl implements ComponentSettingService {
    private static Logger logger =
            LoggerFactory.getLogger(CloudDaoImpl.class);
    private ComponentDao componentDao;
    private CloudDao cloudDao;

    public CloudDao getCloudDao() {
        return cloudDao;
    }

    public void setCloudDao(CloudDao cloudDao) {
        this.cloudDao = cloudDao;
    }

    public ComponentDao getComponentDao() {
        return componentDao;
    }

    public void setComponentDao(ComponentDao componentDao) {
        this.componentDao = componentDao;
    }

    @Override
    public Components getComponents(String componentName, int cloudId) {
        return componentDao.getComponents(componentName, cloudId);
    }

    /**
     * Returns null when the DAO finds no properties for the cloud id. Otherwise it returns a new
     * element whose same-named, type-compatible properties are copied from the stored record by
     * Spring's BeanUtils.
     */
    @Override
    public CloudPropertyElement getCloudPropertyElement(int cloudId) {
        CloudProperties cloudProperties=cloudDao.getCloudProperties(cloudId);
        CloudPropertyElement cloudPropertyElement=null;
        if(cloudProperties!=null) {
            cloudPropertyElement = new CloudPropertyElement();
            BeanUtils.copyProperties(cloudProperties, cloudPropertyElement);
        }
        return cloudPropertyElement;
    }

    /**
     * Passes the thread count used by the named gateway on this cloud straight to the DAO; the
     * value is not checked here.
     */
    @Override
    public void updateComponentProperties(String gatewayName, int cloudId, long noOfThreadsUsed) {
        componentDao.updateComponentProperties(gatewayName,cloudId,noOfThreadsUsed);
    }
}
