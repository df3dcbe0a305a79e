package io.eden.submission.limiter.core;

import java.io.Serializable;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = SubmissionLimiterProperties.SUBMISSION_PREFIX)
@Data
public class SubmissionLimiterProperties implements Serializable {
    protected final static String SUBMISSION_PREFIX = "io.eden.submission.limiter";

    private static final long serialVersionUID = -3166896903821566140L;

    /**
     * 错误消息
     */
    private String errorMessage = "请求过于频繁，请稍后重试";

    /**
     * header 设备id key
     */
    private String headerIdName = "Device-Id";

    /**
     * 多长的时间内限制
     * 默认 1000 毫秒
     */
    private int interval  = 1000;
}
