/*
 * Holds the settings the interceptor reads: the rejection message, the header that carries the
 * device id, and the default window in milliseconds.
 */
package io.eden.submission.limiter.core;

import java.io.Serializable;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>重复提交拦截器配置属性.</p>
 *
 */

@ConfigurationProperties(prefix = SubmissionLimiterProperties.SUBMISSION_PREFIX)
@Data
public class SubmissionLimiterProperties implements Serializable {

    private static final long serialVersionUID = -3166896903821566140L;

    /**
     * Settings bind under this prefix, so the interval is set with the key
     * io.eden.submission.limiter.interval.
     */
    protected static final String SUBMISSION_PREFIX = "io.eden.submission.limiter";

    /**
     * 错误提示消息.
     */
    private String errorMessage = "请求过于频繁，请稍后重试";

    /**
     * 设备标识请求头名称.
     */
    private String headerIdName = "Device-Id";

    /**
     * Redis KEY 间隔时间，单位：毫秒.
     */
    private int interval = 1000;

}
