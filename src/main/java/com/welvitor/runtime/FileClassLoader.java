package com.welvitor.runtime;

import com.zterc.uos.util.StringUtils;
import com.zterc.uos.util.data.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * 文件类加载器，用于从指定目录及jar/zip文件加载类，
 * 用来支持类的热部署
 *
 */
public class FileClassLoader extends ClassLoader {


    private static final Logger _logger =
        Logger.getLogger(FileClassLoader.class);


    private String classPath = null;
    private String zipPath = null;

    private static FileFilter fileFilter =
        new FileFilter() {
            public boolean accept(File pathname) {
                String tmp = pathname.getName().toLowerCase();
                if (tmp.endsWith(".jar") || tmp.endsWith(".zip")) {
                    return true;
                }
                return false;
            }
        };

    public FileClassLoader(ClassLoader parent, String path) {
        super(parent);
        classPath = path;
    }

    /**
     * Finds the class with the given name. The class file is looked up
     * under the class path first, then in the jar and zip files of the
     * zip path.
     *
     * @param      name the fully qualified name of the desired class
     * @return     the resulting <tt>Class</tt> object
     * @exception ClassNotFoundException if the class could not be found
     */
    protected Class findClass(String name) throws ClassNotFoundException {

        byte[] classBytes = null;

        String fileName = classPath + StringUtils.replace(name, ".", File.separator) + ".class";
        _logger.info("正在重新导入类:" + fileName);
        try {
            if (new File(fileName).isFile()) {
                classBytes = FileUtils.load(fileName);
            } else if((classBytes == null || classBytes.length == 0) && zipPath!=null && zipPath.trim().length()>0){
                classBytes = loadClassFromZipFile(StringUtils.replace(name,".",File.separator)+".class");
            }
            if (classBytes == null || classBytes.length == 0) {
                throw new ClassNotFoundException(name, new Exception());
            }
            return defineClass(name, classBytes, 0, classBytes.length);
        } catch (Exception ex) {
            _logger.info("重新导入类失败，异常:" + ex.getMessage());
            throw new ClassNotFoundException(name, ex);
        }
    }

    /**
     * 从zipPath下的jar和zip文件中读取指定条目的内容
     * @param fileName 条目名
     * @return 条目内容，未找到时为null
     * @throws IOException
     */
    private byte[] loadClassFromZipFile(String fileName) throws IOException {
        InputStream fis = null;
        ByteArrayOutputStream baos = null;
        if(zipPath!=null){
            File zipPathdir = new File(zipPath);
            if(zipPathdir!=null && zipPathdir.isDirectory()){
                //zipPath只加载zip和jar文件
                File[] files = zipPathdir.listFiles(fileFilter);
                if(files!=null && files.length>0){
                    for(int i=0;i<files.length;i++){
                        if (files[i].exists()) {
                            ZipFile zipFile = new ZipFile(files[i],ZipFile.OPEN_READ);
                            try {
                                ZipEntry en = zipFile.getEntry(fileName);
                                if (null == en) {
                                    continue;
                                }
                                fis = zipFile.getInputStream(en);
                                baos = new ByteArrayOutputStream();

                                byte[] temp = new byte[8192];
                                int count = fis.read(temp);
                                while (count > 0) {
                                    baos.write(temp, 0, count);
                                    count = fis.read(temp);
                                }
                                return baos.toByteArray();
                            } finally {
                                zipFile.close();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the resource with the given name. The resource is looked up
     * by the parent mechanism first, then under the class path and in
     * the jar and zip files of the zip path.
     * @param      name the fully qualified name of the desired resource
     * @return     a <tt>URL</tt> object for reading the resource,
     *             or <tt>null</tt> if the resource could not be found
     */
    protected URL findResource(String name) {
        _logger.info("正在重新导入资源:" + classPath + name);
        try {
            URL url = super.findResource(name);
            if (url != null) {
                return url;
            }
            url = getResourceUrl(name);

            return url;
        } catch (Exception ex) {
            _logger.info("重新导入资源失败，异常:" + ex.getMessage());
            return null;
        }

    }

    private URL getResourceUrl(String fileName) throws IOException {
        URL url = null;
        File resourceFile = new File(classPath + fileName);
        if(resourceFile.exists()){
            url = new URL(
                "file:///" +
                resourceFile.getCanonicalPath());
        }
        else{
            if(zipPath!=null){
                File zipPathdir = new File(zipPath);
                if(zipPathdir!=null && zipPathdir.isDirectory()){
                    //zipPath只加载zip和jar文件
                    File[] files = zipPathdir.listFiles(fileFilter);
                    if(files!=null && files.length>0){
                        for(int i=0;i<files.length;i++){
                            if (files[i].exists()) {
                                ZipFile zipFile = new ZipFile(files[i],ZipFile.OPEN_READ);
                                try {
                                    ZipEntry en = zipFile.getEntry(fileName);
                                    if (null == en) {
                                        continue;
                                    }
                                    String jarFileUrl = "file:///" + files[i].getCanonicalPath();
                                    String jarUrl = "jar:"+jarFileUrl+"!/"+fileName;
                                    url = new URL(jarUrl);
                                    return url;
                                } finally {
                                    zipFile.close();
                                }
                            }
                        }
                    }
                }}}
        return url;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }


}
