/*
 * Collects four attributes of each JMX object whose type key is Loader into a list that is created
 * fresh for each collect call. collect makes the list and passes it to collectLoaderJmxData, whose
 * callback adds the entries. Each entry pairs a key with a function of s that reads one attribute
 * of the given name through safeString.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.loader;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Loader的相关数据采集
 *
 */
public class LoaderJmxCollector extends AbstractJmxCollector implements JmxDataCollector {

  @Override
  public List<JmxData> collect() {

    List<JmxData> jmxDataList = new ArrayList<>();

    collectLoaderJmxData(jmxDataList);

    return jmxDataList;
  }

  /**
   * 采集Loader相关数据
   *
   * @param jmxDataList 数据列表
   */
  private void collectLoaderJmxData(List<JmxData> jmxDataList) {

    // Each run of this callback appends four entries with fixed keys and no per-name part, so if
    // it runs for several Loader names their keys repeat.
    collectJmxDataEventually("type", "Loader", name -> {

      jmxDataList.add(createJmxData("melnetix.loader.loaderClass", s -> safeString(() ->
          s.getAttribute(name, "loaderClass")
      )));

      jmxDataList.add(createJmxData("melnetix.loader.delegate", s -> safeString(() ->
          s.getAttribute(name, "delegate")
      )));

      jmxDataList.add(createJmxData("melnetix.loader.reloadable", s -> safeString(() ->
          s.getAttribute(name, "reloadable")
      )));

      // The key ends in loaderRepositories, but the attribute read is loaderRepositoriesString.
      jmxDataList.add(createJmxData("melnetix.loader.loaderRepositories", s -> safeString(() ->
          s.getAttribute(name, "loaderRepositoriesString")
      )));

    });
  }

}
