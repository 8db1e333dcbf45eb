/*
 * Uploads local files to Alibaba Cloud OSS through one lazily created client. The first
 * getInstance call builds the OSSClient with a plain-text key pair, 15-second connection and
 * socket timeouts, at most 5 concurrent requests and 2 retries. Later calls return that same
 * instance whatever context they pass. uploadAvatar sends a file to the avatar bucket under a
 * random lower-case name and returns that name. SDK failures are turned into ApiException with
 * code 20001.
 */
package com.zennolor.upstart.net.api;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.util.Locale;
import java.util.UUID;

public class ApiAliyun {
    private static ApiAliyun instance = null;
    /**
     * The field is static but assigned in the constructor, so the single instance and the class
     * share one client.
     */
    private static OSS oss;

    private Context applicationContext;

    private ApiAliyun(Context context) {
        String endpoint = "oss-cn-beijing.aliyuncs.com";

        String accessKeyId = "YOUR_ACCESS_KEY_ID";
        String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";

        OSSCredentialProvider credentialProvider =
                new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数

        //开启OSS Log
        OSSLog.enableLog();

        // OSSClient为全局的单例对象
        oss = new OSSClient(context, endpoint, credentialProvider, conf);

        applicationContext = context;
    }

    public static ApiAliyun getInstance(Context context) {
        if (instance == null) {
            instance = new ApiAliyun(context);
        }

        return instance;
    }

    public String uploadAvatar(String path) throws ApiException {
        return doUpload("pony-club-avatar", path);
    }

    private String doUpload(String bucketName, String localFile) throws ApiException {
        // A UUID string has 36 characters, and dropping its four hyphens leaves 32 hex digits.
        String uuId = UUID.randomUUID().toString().replaceAll("-", "");
        String fileFormat = getFileFormat(localFile);
        // Example: the path "/sdcard/DCIM/a.JPG" gives the key "<32 hex digits>.jpg", because the
        // whole name, extension included, is lower-cased.
        String fileName = String.format(Locale.ENGLISH,"%1$s.%2$s", uuId, fileFormat).toLowerCase(Locale.ENGLISH);
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, fileName, localFile);

        try {
            // putObject is the SDK's synchronous call, so this method blocks until the upload
            // completes or fails.
            oss.putObject(put);
        } catch (ClientException e) {
            // 本地异常如网络异常等
            e.printStackTrace();
            throw new ApiException(20001, "网络异常，请稍后重试");
        } catch (ServiceException e) {
            // 服务异常
            throw new ApiException(20001, String.format(Locale.ENGLISH,
                    "上传错误！\nRequestId：%1$s\nErrorCode：%2$s\nHostId：%3$s\nRawMessage：%4$s" +
                    "\n如果您再次尝试后，依然存在问题，请将以上内容反馈给我我们！",
                    e.getRequestId(), e.getErrorCode(), e.getHostId(), e.getRawMessage()));
        }

        // Only the object key is returned, so callers that need the object's location must combine
        // it with the bucket and endpoint themselves.
        return fileName;
    }

    private String getFileFormat(String localFile) {
        // split takes a regex, hence the escaped dot. The last piece after the final dot is the
        // extension, and a path with no dot comes back whole.
        String[] file = localFile.split("\\.");
        return file[file.length - 1];
    }


}
