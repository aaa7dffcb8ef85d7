/*
 * Wraps the injected OSS client to store, fetch, delete and sign uploads for objects in one
 * configured bucket. The stream-based uploads create the bucket with public-read access when it is
 * missing, store under a key of projectName/module/year/month/name, and build the returned address
 * with getOssUrl from that same path and name. The file and multipart overloads open a stream and
 * hand it to upload. getSignature instead gives a browser a short-lived post policy bound to a
 * generated key. Uploads and signing log failures and return null or nothing, while downloads and
 * delete pass them to the caller.
 */
package com.zalravan.thirdparty.oss;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.model.CannedAccessControlList;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.PolicyConditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.MultipartFile;

@Configuration
public class OssApiClient {
    private static final Logger log = LoggerFactory.getLogger(OssApiClient.class);
    /**
     * 选择阿里OSS时候的标志
     */
    public static final String ALI_OSS = "ali_oss";

    /**
     * OSS对象路径分隔符
     */
    private final static String PATH = "/";

    /**
     * OSS访问地址的协议前缀
     */
    public final static String HTTPS = "https://";

    /**
     * Shared by every method; its endpoint host also forms the public addresses and the signature
     * host.
     */
    @Autowired
    private OSSClient ossClient;

    /**
     * oss 配置键值
     */
    @Value("${aliyun.oss.accessKeyId}")
    private String accessKeyId;
    @Value("${aliyun.oss.bucketName}")
    private String bucketName;
    /**
     * First segment of every generated key, ahead of the module and date folders.
     */
    @Value("${aliyun.oss.projectName}")
    private String projectName;

    /**
     * Only IOException from reading the part is caught and turned into null; runtime failures from
     * OSS inside upload reach the caller. The stream is closed in finally whether or not the
     * upload succeeded.
     */
    public OssUploadResult upload(MultipartFile file, String module) {
        InputStream is = null;
        try {
            is = file.getInputStream();
            String originalName = file.getOriginalFilename();
            return upload(is, module, originalName);
        } catch (IOException e) {
            log.error(e.getMessage());
            return null;
        }finally {
            if (Objects.nonNull(is)) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any exception, including a missing file or an OSS failure, is logged and yields null, and in
     * that case the local file is kept.
     */
    public OssUploadResult upload(String fileDir, String module, boolean delFile) {
        FileInputStream fis = null;
        try {
            File file = new File(fileDir);
            fis = new FileInputStream(file);
            OssUploadResult result = upload(fis, module, file.getName());
            // Deletion happens only after putObject has returned, so a failed upload never loses
            // the local copy.
            if (delFile && file.exists()) {
                file.delete();
            }
            return result;
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }finally {
            if (Objects.nonNull(fis)) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes to the exact key objectPath/objectName, so an existing object with that key is
     * replaced. It does not check that the bucket exists, and failures are only logged.
     */
    public void uploadCover(String fileDir, String objectPath, String objectName, boolean delFile) {
        FileInputStream fis = null;
        try {
            File file = new File(fileDir);
            fis = new FileInputStream(file);
            ossClient.putObject(bucketName, objectPath + PATH + objectName, fis);
            if (delFile && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }finally {
            if (Objects.nonNull(fis)) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The stream is neither closed nor reset here, so the caller owns it. For example, module
     * "doc" and "Report.PDF" uploaded in the third month give the key projectName/doc/<year>/3/<32
     * hex chars>.pdf.
     */
    public OssUploadResult upload(InputStream is, String module, String originalName) {
        log.info("================上传OSS开始===================");
        // 判断Bucket是否存在
        if (!ossClient.doesBucketExist(bucketName)) {
            log.info("================" + bucketName + "不存在，创建Bucket===================");
            ossClient.createBucket(bucketName);
            // 设置oss实例的访问权限：公共读
            ossClient.setBucketAcl(bucketName, CannedAccessControlList.PublicRead);
        }

        //根据年月创建存储目录
        String filePath = getExtensionPath(module);
        //生成唯一文件名
        String newFileName = UUID.randomUUID().toString().replaceAll("-", "") + getExtension(originalName);
        //上传文件
        ossClient.putObject(bucketName, filePath + PATH + newFileName, is);
        // Built from the same path and name as the stored key, so the address points at the object
        // just written.
        String uploadUrl = getOssUrl(filePath, newFileName);
        log.info("================上传OSS结束，文件地址:" + filePath + "===================");
        return OssUploadResult.builder().extensionPath(filePath).originalName(originalName)
                .objectName(newFileName).uploadUrl(uploadUrl).build();
    }

    /**
     * Keeps the caller's name as the object name, so a second upload with the same name and module
     * in the same month replaces the first.
     */
    public OssUploadResult uploadTmp(InputStream is, String module, String originalName) {
        log.info("================上传OSS开始===================");
        // 判断Bucket是否存在
        if (!ossClient.doesBucketExist(bucketName)) {
            log.info("================" + bucketName + "不存在，创建Bucket===================");
            ossClient.createBucket(bucketName);
            // 设置oss实例的访问权限：公共读
            ossClient.setBucketAcl(bucketName, CannedAccessControlList.PublicRead);
        }
        //根据年月创建存储目录
        String filePath = getExtensionPath(module);
        //以原文件名上传文件
        ossClient.putObject(bucketName, filePath + PATH + originalName, is);
        String uploadUrl = getOssUrl(filePath, originalName);
        log.info("================上传OSS结束，文件地址:" + filePath + "===================");
        return OssUploadResult.builder().extensionPath(filePath).originalName(originalName)
                .objectName(originalName).uploadUrl(uploadUrl).build();
    }

    /**
     * Calendar months start at 0, hence the +1. Months are not zero-padded (March gives "3"), and
     * the default time zone decides the folder near a month boundary.
     */
    private String getExtensionPath(String module) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        return projectName + PATH + module + PATH + calendar.get(Calendar.YEAR) + PATH +
                (calendar.get(Calendar.MONTH) + 1);
    }

    /**
     * @param objectPath 文件路径
     * @param objectName 文件名称
     * @param filePath   保存下载化之后的文件绝对路径
     */
    public void fileDownload(String objectPath, String objectName, String filePath) {
        try {
            // Streams the object straight into the local file at filePath; errors are logged and
            // rethrown unchanged.
            ossClient.getObject(new GetObjectRequest(bucketName, objectPath + PATH + objectName), new File(filePath));
        } catch (Exception e) {
            log.error(e.getMessage());
            throw e;
        }

    }

    /**
     * @param objectPath   文件路径
     * @param objectName   文件名称
     * @param outputStream 输出流
     */
    public void fileDownload(String objectPath, String objectName, OutputStream outputStream) {
        OSSObject ossObject = null;
        try {
            log.info("======aliyun.oss.bucketName======" + bucketName);
            ossObject = ossClient.getObject(bucketName, objectPath + PATH + objectName);
            InputStream is = ossObject.getObjectContent();

            // Copies in 1 MiB chunks until read returns -1. The output stream is neither flushed
            // nor closed, so that stays with the caller.
            byte[] b = new byte[1024 * 1024];
            int read = is.read(b);
            while (read != -1) {
                outputStream.write(b, 0, read);
                read = is.read(b);
            }
        } catch (IOException e) {
            log.error(e.getMessage());
            // Wrapped because the method declares no checked exceptions.
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw e;
        }finally {
            // Closing the OSS object releases its connection even when the copy fails partway.
            if (Objects.nonNull(ossObject)) {
                try {
                    ossObject.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * As in the downloads, and unlike the other methods here, exceptions from OSS reach the caller.
     */
    public void fileDelete(String objectPath, String objectName) {
        ossClient.deleteObject(bucketName, objectPath + PATH + objectName);
    }

    public String getOssUrl(String objectPath, String objectName) {
        // Virtual-hosted form: bucket "b" on endpoint host "h" with path "p" and name "n" gives
        // https, then b.h/p/n.
        return HTTPS + bucketName + "." + ossClient.getEndpoint().getHost() + PATH + objectPath + PATH + objectName;
    }

    /**
     * Returns the text from the last dot, lowercased, or "" when there is none. For example,
     * "a/B.TXT" gives ".txt" and "x.tar.gz" gives ".gz".
     */
    public String getExtension(String originalName) {

        if (Objects.isNull(originalName)) {
            return "";
        }
        final int len = originalName.length();
        if (len == 0) {
            return "";
        }

        final char ch = originalName.charAt(len - 1);
        // A trailing separator or dot means no usable extension, so "name." gives "".
        if (ch == PATH.charAt(0) || ch == '\\' || ch == '.') {
            return "";
        }

        final int dotInd = originalName.lastIndexOf('.');
        final int sepInd = Math.max(originalName.lastIndexOf(PATH.charAt(0)), originalName.lastIndexOf('\\'));
        // Rejects dots that sit only in a folder part: "v1.2/file" has dotInd 2 and sepInd 4, so
        // it gives "". With no dot and no separator, -1 <= -1 also gives "".
        if (dotInd <= sepInd) {
            return "";
        }

        return originalName.substring(dotInd).toLowerCase();
    }

    /**
     * 获取前端直传OSS所需的签名信息
     *
     * @param module   目录
     * @param fileName 文件名，用于取扩展名
     */
    public OssSignatureResult getSignature(String module, String fileName) {
        try {
            // 前端直传签名的过期时间，现在是 30秒
            long expireTime = 30;
            // Absolute expiry in milliseconds; the same instant goes into the policy and,
            // truncated to seconds, into expire.
            long expireEndTime = System.currentTimeMillis() + expireTime * 1000;
            Date expiration = new Date(expireEndTime);

            String filePath = getExtensionPath(module);
            //生成唯一文件名
            String newFileName = filePath + PATH + UUID.randomUUID().toString().replaceAll("-", "") + getExtension(fileName);

            PolicyConditions policyConds = new PolicyConditions();
            // Lets the form upload anywhere from 0 to 1048576000 bytes, which is 1000 MiB.
            policyConds.addConditionItem(PolicyConditions.COND_CONTENT_LENGTH_RANGE, 0, 1048576000);
            // Binds the upload to the generated key, so the client cannot choose another location;
            // dir carries the full object name, not just a folder.
            policyConds.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, newFileName);

            String postPolicy = ossClient.generatePostPolicy(expiration, policyConds);
            // The policy is sent base64-encoded from its UTF-8 bytes, while the signature is
            // computed over the raw policy text.
            byte[] binaryData = postPolicy.getBytes("utf-8");
            String encodedPolicy = BinaryUtil.toBase64String(binaryData);
            String postSignature = ossClient.calculatePostSignature(postPolicy);

            return OssSignatureResult.builder().accessid(accessKeyId).policy(encodedPolicy).signature(postSignature)
                    .dir(newFileName)
                    .host(HTTPS + bucketName + "." + ossClient.getEndpoint().getHost())
                    .expire(String.valueOf(expireEndTime / 1000))
                    .build();
        } catch (Exception e) {
            // Any failure yields null rather than an exception, so callers must check for it.
            e.printStackTrace();
            return null;
        }
    }
}
