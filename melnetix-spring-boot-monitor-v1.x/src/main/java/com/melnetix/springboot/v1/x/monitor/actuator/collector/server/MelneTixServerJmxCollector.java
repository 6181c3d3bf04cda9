/*
 * Reports server identity and license details when the showServerInfo switch in
 * MelneTixServerProperties is on, and an empty list otherwise. collect creates the list, and
 * collectMelneTixServerJmxData first adds three attributes for each JMX object of type Server,
 * then appends license fields from LicenseSDKProvider. The properties are injected by Spring into
 * a field, so collect needs an instance managed by the container.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.server;

import com.tongtech.commons.license.LicenseSDKProvider;
import com.melnetix.commons.license.bean.TongTechLicense;
import com.melnetix.springboot.v1.x.config.MelneTixServerProperties;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MelneTix Server相关数据采集
 *
 */
@Component
public class MelneTixServerJmxCollector extends AbstractJmxCollector implements JmxDataCollector {

	/**
	 * Filled by Spring field injection; the switch is read from it on every collect rather than
	 * cached.
	 */
	@Autowired
	private MelneTixServerProperties melneTixServerProperties;

	@Override
	public List<JmxData> collect() {

		List<JmxData> jmxDataList = new ArrayList<>();

        collectMelneTixServerJmxData(jmxDataList);

        return jmxDataList;
	}

	/**
	 * 采集TongWebServer相关数据(包括：Server信息及License信息)
	 *
	 * @param jmxDataList
	 *            数据列表
	 */
	private void collectMelneTixServerJmxData(List<JmxData> jmxDataList) {

        // When this is false, neither the server attributes nor the license fields are added, and
        // collect returns an empty list.
        boolean showServerInfo = melneTixServerProperties.getMelnetix().getActuatorMonitor().isShowServerInfo();
        //如果是开启则采集相关信息
		if(showServerInfo){

			// The callback adds three entries per Server name, with fixed keys, before any license
			// data is read.
			collectJmxDataEventually("type", "Server", name -> {

                jmxDataList.add(createJmxData("melnetix.server.serverInfo", s -> safeString(() ->
                        s.getAttribute(name, "serverInfo")
                )));

                jmxDataList.add(createJmxData("melnetix.server.serverNumber", s -> safeString(() ->
                        s.getAttribute(name, "serverNumber")
                )));

                jmxDataList.add(createJmxData("melnetix.server.serverBuilt", s -> safeString(() ->
                        s.getAttribute(name, "serverBuilt")
                )));
                                              
            });

            // License信息，仅在【showServerInfo】为true时采集
            TongTechLicense melneTixLicense = LicenseSDKProvider.getLicenseInfo();
            // A null license adds no license entries, leaving only the server attributes.
            if (melneTixLicense != null) {
                // The key consumer.name takes its value from getCustomerName, and product.name,
                // edition and version come from the MelneTix getters; seven license entries are
                // added in all.
                jmxDataList.add(createJmxData("melnetix.license.consumer.name", melneTixLicense.getCustomerName()));
                jmxDataList.add(createJmxData("melnetix.license.project.name", melneTixLicense.getProjectName()));
                jmxDataList.add(createJmxData("melnetix.license.product.name", melneTixLicense.getMelneTixName()));
                jmxDataList.add(createJmxData("melnetix.license.edition", melneTixLicense.getMelneTixEdition()));
                jmxDataList.add(createJmxData("melnetix.license.version",
                        melneTixLicense.getMelneTixVersion()));
                jmxDataList.add(createJmxData("melnetix.license.expire.date", melneTixLicense.getEndDate()));
                jmxDataList.add(createJmxData("melnetix.license.max.number", melneTixLicense.getMaxNumber()));
            }
        }
	}
}
