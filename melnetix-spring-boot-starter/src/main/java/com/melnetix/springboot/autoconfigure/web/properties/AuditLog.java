/*
 * Appends one-line audit records to a file. Each record holds a millisecond timestamp, the OS user
 * name and an operation word. start and stop pass fixed words to recordOperator, which builds the
 * line and hands it to write. write skips the record when disabled and adds a line separator. It
 * then resolves the target file, either from setTargetDir or once on first use, and opens, appends
 * and closes the file on every call. Set name and path before that resolution, since the resolved
 * file is cached afterwards.
 */
package com.melnetix.springboot.autoconfigure.web.properties;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

public class AuditLog {

    private static final Logger log = Logger.getLogger(AuditLog.class.getName());

    private String name = "audit.log";

    private Boolean enable = true;

    private String path;

    private final SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Resolved audit file, cached once set. Later calls to setName or setPath do not move it, so
     * those setters must run before setTargetDir or the first write.
     */
    private File targetDir;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getPath() {
        return path;
    }


    /**
     * Creates the directory and any missing parents up front. The boolean result of mkdirs is
     * ignored, so a failure only shows later as a logged write error.
     */
    public void setPath(String path) {
        File file = new File(path);
        if (! file.exists()) {
            file.mkdirs();
        }
        this.path = path;
    }

    /**
     * A null or empty path uses basedir/name; otherwise the result is path + separator + name.
     * Either way this overrides the lazy fallback chain in write.
     */
    public void setTargetDir(File basedir){
        if (path == null || path.length() == 0){
            targetDir = new File(basedir,name);
        }else{
            targetDir =  new File(path + File.separator + name);
        }
    }

    public void start(){
        recordOperator("start");
    }

    public void stop(){
        recordOperator("stop");
    }

    /**
     * With op "start" the line is "<timestamp> <user.name> start", using single spaces and the
     * shared formatter.
     */
    public void  recordOperator(String op){
        Date now = new Date();

        String nowTime = sdf.format(now);

        String userName = System.getProperty("user.name");

        String message = nowTime + " " + userName + " " + op;
        this.write(message);
    }


    private void write(String message) {
        
        // A disabled log drops the record silently, before any file is touched.
        if (message == null || !enable) {
            return;
        }
        // Adds the separator only when missing, so a caller that already ends the line does not
        // get a blank line.
        if (!message.endsWith(System.getProperty("line.separator"))) {
            message = message + System.getProperty("line.separator");
        }
        if (targetDir == null) {
            // fall back to the configured path, then the MelneTix base dir, then the working directory
            String targetDirPath = getPath();
            if (targetDirPath == null || targetDirPath.isEmpty()){
                targetDirPath = System.getProperty("server.melnetix.basedir");
            }
            if (targetDirPath == null || targetDirPath.isEmpty()){
                targetDirPath = System.getProperty("user.dir");
            }
            targetDir = new File(targetDirPath, name);
        }

        // The true flag opens in append mode, so earlier records are kept. try-with-resources
        // closes the stream after each record.
        try (BufferedOutputStream  stream = new BufferedOutputStream(new FileOutputStream(targetDir,true))) {
            // getBytes() uses the platform default charset.
            stream.write(message.getBytes());
            stream.flush();
        } catch (IOException e) {
            // I/O failures are logged as a warning and swallowed, so auditing never throws to the
            // caller.
            log.warning("write audit log to path:[" + targetDir.getAbsolutePath()+"] failed by " + e.getMessage());
        }
    }



}
