/*
 * Reads ten session-related attributes from each JMX object of type Manager and returns them as
 * JmxData entries. collect makes a new list on each call and passes it to
 * collectSessionManagerJmxData, which registers a callback with collectJmxDataEventually. That
 * callback adds entries in a fixed order, each pairing a melnetix.manager key with a function of s
 * that reads one attribute of the given name through safeString.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.manager;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * session相关数据采集
 *
 */
@Component
public class SessionManagerJmxCollector extends AbstractJmxCollector implements JmxDataCollector {

  /**
   * A new list is built on every call, so entries from one collect never appear in another's
   * result.
   */
  @Override
  public List<JmxData> collect() {
    List<JmxData> jmxDataList = new ArrayList<>();

    collectSessionManagerJmxData(jmxDataList);

    return jmxDataList;
  }

  /**
   * 采集session Manager相关数据
   *
   * @param jmxDataList 数据列表
   */
  private void collectSessionManagerJmxData(List<JmxData> jmxDataList) {

    // The callback appends ten entries per run and the keys hold no per-name part, so entries from
    // several Manager names share keys and can be told apart only by their position in the list.
    collectJmxDataEventually("type", "Manager", name -> {

      jmxDataList.add(createJmxData("melnetix.manager.expired.sessions",
              s -> safeString(() ->
                      s.getAttribute(name, "expiredSessions")
              )));

      jmxDataList.add(createJmxData("melnetix.manager.max.active",
              s -> safeString(() ->
                      s.getAttribute(name, "maxActive")
              )));

      jmxDataList.add(createJmxData("melnetix.manager.max.active.sessions",
              s -> safeString(() ->
                      s.getAttribute(name, "maxActiveSessions")
              )));

      jmxDataList.add(createJmxData("melnetix.manager.rejected.sessions",
              s -> safeString(() ->
                      s.getAttribute(name, "rejectedSessions")
              )));

      // Here the key differs from the attribute: path.name reads the attribute pathname.
      jmxDataList.add(createJmxData("melnetix.manager.path.name", s -> safeString(() ->
              s.getAttribute(name, "pathname")
      )));

      jmxDataList.add(createJmxData("melnetix.manager.session.counter", s -> safeString(() ->
              s.getAttribute(name, "sessionCounter")
      )));

      jmxDataList.add(createJmxData("melnetix.manager.session.maxAliveTime", s -> safeString(() ->
              s.getAttribute(name, "sessionMaxAliveTime")
      )));

      jmxDataList.add(createJmxData("melnetix.manager.session.averageAliveTime", s -> safeString(() ->
              s.getAttribute(name, "sessionAverageAliveTime")
      )));

      jmxDataList.add(createJmxData("melnetix.manager.session.createRate", s -> safeString(() ->
              s.getAttribute(name, "sessionCreateRate")
      )));

      jmxDataList.add(createJmxData("melnetix.manager.session.expireRate", s -> safeString(() ->
              s.getAttribute(name, "sessionExpireRate")
      )));

    });
  }
}
