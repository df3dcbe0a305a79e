/*
 * Rejects a repeat call to a method marked with SubmissionLimiter when the same device header,
 * environment, HTTP method and request URI come back within a time window, by setting a Redis key
 * that expires after that window. The annotation on the method is checked first, then the one on
 * the target's class. Calls with neither, or with no device header, go straight through.
 * setProperties must be called before the first intercepted call, because invoke reads the
 * properties on every annotated call.
 */
package io.eden.submission.limiter.core;

import io.eden.submission.limiter.annotation.SubmissionLimiter;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import io.eden.common.core.exception.ApplicationException;

/**
 * <p>重复提交拦截器.</p>
 *
 */
public class SubmissionLimiterInterceptor implements MethodInterceptor {

    /**
     * redisTemplate 实例.
     */
    private final StringRedisTemplate stringRedisTemplate;

    /**
     * 环境标识.
     */
    private final String environment;

    /**
     * 配置属性.
     */
    private SubmissionLimiterProperties submissionLimiterProperties;

    /**
     * 默认环境标识.
     */
    private static final String ENV_DEFAULT = "default";

    /**
     * 重复提交拦截器构造函数.
     *
     * @param redisConnectionFactory Redis连接对象
     */
    public SubmissionLimiterInterceptor(final RedisConnectionFactory redisConnectionFactory) {
        // Falls back to the shared default environment, so key prefixes only differ between
        // deployments that pass their own environment.
        this(redisConnectionFactory, ENV_DEFAULT);
    }

    /**
     * 重复提交拦截器构造函数.
     *
     * @param redisConnectionFactory Redis Connection Factory
     * @param env                    环境配置
     */
    public SubmissionLimiterInterceptor(final RedisConnectionFactory redisConnectionFactory, final String env) {
        this.stringRedisTemplate = new StringRedisTemplate(redisConnectionFactory);
        // A null or empty env also becomes the default, so the environment part of the key is
        // never blank.
        this.environment = StringUtils.isEmpty(env) ? ENV_DEFAULT : env;
    }

    /**
     * 设置配置属性.
     *
     * @param submissionLimiterProperties 配置类
     * @return this
     */
    public SubmissionLimiterInterceptor setProperties(final SubmissionLimiterProperties submissionLimiterProperties) {
        // Returns this so the call can be chained right after construction.
        this.submissionLimiterProperties = submissionLimiterProperties;
        return this;
    }

    @Override
    public Object invoke(final MethodInvocation methodInvocation) throws Throwable {
        Method method = methodInvocation.getMethod();
        SubmissionLimiter submissionLimiter = method.getAnnotation(SubmissionLimiter.class);
        if (submissionLimiter == null) {
            submissionLimiter = methodInvocation.getThis().getClass().getAnnotation(SubmissionLimiter.class);
        }

        if (submissionLimiter != null) {
            // Needs a servlet request bound to the current thread, so this works only for calls
            // made while handling a web request.
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            HttpServletRequest webRequest = attributes.getRequest();
            String headerDeviceId = webRequest.getHeader(this.submissionLimiterProperties.getHeaderIdName());
            if (StringUtils.isEmpty(headerDeviceId)) {
                // Without a device id there is nothing to key on, so the call runs without any
                // limit.
                return methodInvocation.proceed();
            }

            //a non-default interval on the annotation overrides the configured one
            int interval = this.submissionLimiterProperties.getInterval();
            // With a configured interval of 3000, an annotation value of 1000 leaves 3000 in
            // place, while 500 gives 500.
            if (submissionLimiter.interval() != 1000) {
                interval = submissionLimiter.interval();
            }

            //full path: device id, environment, request method, request URI
            String fullPath = headerDeviceId
                    + ":"
                    + this.environment
                    + ":"
                    + webRequest.getMethod()
                    + ":"
                    + webRequest.getRequestURI();

            // The MD5 hex of the path gives a key of fixed length, and the readable path is stored
            // as the value.
            String pathmd5 = DigestUtils.md5DigestAsHex(fullPath.getBytes());
            // Setting the key only if it is absent, together with its expiry, decides in one Redis
            // call whether this is the first request in the window.
            Boolean stored = this.stringRedisTemplate
                    .opsForValue()
                    .setIfAbsent(pathmd5, fullPath, interval,
                            TimeUnit.MILLISECONDS);
            // A null reply is treated like false, so the request is rejected.
            if (!Boolean.TRUE.equals(stored)) {
                throw new ApplicationException(this.submissionLimiterProperties.getErrorMessage());
            }
        }
        // Reached by calls without the annotation and by the first request in each window.
        return methodInvocation.proceed();
    }

}
