/*
 * Spring Boot jar launcher that sorts the nested BOOT-INF/lib archive URLs by name prefix into
 * middleware and starter groups, logs them with the application URLs, and starts the main class in
 * a MelneTixAppClassloader. launch collects archive URLs, tests each with isMiddleWareJar before
 * isStarterJar, and builds the loader over every URL with the launcher's own loader as parent. The
 * grouping only feeds the log.
 */
package com.melnetix.springboot.loader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.boot.loader.JarLauncher;
import org.springframework.boot.loader.archive.Archive;
import org.springframework.boot.loader.jar.JarFile;

public class MelneTixJarLauncher  extends JarLauncher {

    /**
     * Matched as "/BOOT-INF/lib/" plus prefix anywhere in a URL path; checked before the starter
     * prefixes, so a jar matching both counts only as middleware.
     */
    private  String[] middleWarePrefixes = new String[]{
            "melnetix-embed-",
            "melnetix-gmssl",
            "melnetix-jsp-",
            "melnetix-javax-",
    };

    private  String[] starterPrefixes = new String[]{
            "melnetix-spring-boot-starter-",
            "melnetix-spring-boot-websocket-",
            "melnetix-spring-boot-data-jdbc-starter",
            "melnetix-spring-boot-monitor-starter-",
            "melnetix-lic-sdk",
    };

    @Override
    protected List<Archive> getClassPathArchives() throws Exception {
        return super.getClassPathArchives();
    }

    public static void main(String[] args) throws Exception {
        new MelneTixJarLauncher().launch(args);
    }
    /**
     * Matches anywhere in the path, so a prefix without a trailing dash also matches longer names,
     * e.g. "melnetix-gmssl-x.jar".
     */
    private boolean isMiddleWareJar(String path){
        if(path==null || path.isEmpty())return false;
        boolean result=false;
        for(String prefix:middleWarePrefixes){
            if(path.contains("/BOOT-INF/lib/"+prefix)){
                result=true;
                break;
            }
        }
        return result;
    }
    /**
     * Same substring test as isMiddleWareJar, over starterPrefixes; null or empty paths return
     * false.
     */
    private boolean isStarterJar(String path){
        if(path==null || path.isEmpty())return false;
        boolean result=false;
        for(String prefix:starterPrefixes){
            if(path.contains("/BOOT-INF/lib/"+prefix)){
                result=true;
                break;
            }
        }
        return result;
    }
    /**
     * Passes null arguments and prints any failure instead of throwing it.
     */
    public void start(){
        try{
            launch(null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void launch(String[] args) throws Exception {
        // Must run before archive URLs are opened, so jar: URLs pointing into nested entries
        // resolve.
        JarFile.registerUrlProtocolHandler();
        List<Archive> classPathArchives=getClassPathArchives();
        List<URL> allURLs=classPathArchives.stream().map((archive)->{
            try{
                return archive.getUrl();
            }catch (MalformedURLException e){
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
        List<URL> middleWareClassPathArchives=new ArrayList<>();
        List<URL> starterClassPathArchives=new ArrayList<>();
        for(URL url:allURLs){
            String urlPath=url.getPath();
            if(isMiddleWareJar(urlPath))
                middleWareClassPathArchives.add(url);
            else{
                if(isStarterJar(urlPath))
                    starterClassPathArchives.add(url);
            }
        }
        List<URL> appURLs=new ArrayList<>(allURLs);
        // Only middleware is removed, so a starter jar such as
        // .../BOOT-INF/lib/melnetix-spring-boot-starter-web.jar stays in appURLs and, after the
        // next line, also appears in the middleware log list.
        appURLs.removeAll(middleWareClassPathArchives);
        middleWareClassPathArchives.addAll(starterClassPathArchives);
        for(URL middleWareClassPathArchive:middleWareClassPathArchives){
            fileLogUtil.log(this+" middleWareClassPathArchive "+middleWareClassPathArchive);
        }
        for(URL appURL:appURLs){
            fileLogUtil.log(this+" appURL "+appURL);
        }
        // Built from allURLs, not appURLs, so middleware classes are loadable here too.
        MelneTixAppClassloader appClassloader=new MelneTixAppClassloader(allURLs.toArray(new URL[0]),this.getClass().getClassLoader());
        this.launch(args, this.getMainClass(), appClassloader);
    }

    /**
     * Initialized at construction, before launch uses the logger.
     */
    LogUtil fileLogUtil=new LogUtil(MelneTixJarLauncher.class.getSimpleName());
}
