package io.eden.submission.limiter.core;

import io.eden.common.core.exception.ApplicationException;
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

public class SubmissionLimiterInterceptor implements MethodInterceptor {

    private static final String ENV_DEFAULT = "default";

    private final String environment;

    private final StringRedisTemplate stringRedisTemplate;

    private SubmissionLimiterProperties submissionLimiterProperties;

    public SubmissionLimiterInterceptor(RedisConnectionFactory redisConnectionFactory) {
        this(redisConnectionFactory, ENV_DEFAULT);
    }

    public SubmissionLimiterInterceptor(RedisConnectionFactory redisConnectionFactory, String env) {
        this.stringRedisTemplate = new StringRedisTemplate(redisConnectionFactory);
        this.environment = StringUtils.isEmpty(env) ? ENV_DEFAULT : env;
    }

    public SubmissionLimiterInterceptor setProperties(SubmissionLimiterProperties submissionLimiterProperties) {
        this.submissionLimiterProperties = submissionLimiterProperties;
        return this;
    }

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        Method method = methodInvocation.getMethod();
        if (method.isAnnotationPresent(SubmissionLimiter.class)) {
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            HttpServletRequest webRequest = attributes.getRequest();
            String headerDeviceId = webRequest.getHeader(submissionLimiterProperties.getHeaderIdName());
            if(StringUtils.isEmpty(headerDeviceId)){
                return methodInvocation.proceed();
            }
            SubmissionLimiter submissionLimiter = method.getAnnotation(SubmissionLimiter.class);
            int interval = submissionLimiterProperties.getInterval();
            if (submissionLimiter.interval() != 1000) {
                interval = submissionLimiter.interval();
            }
            String fullPath = headerDeviceId + ":" + environment + ":" + webRequest.getMethod() + ":" + webRequest.getRequestURI();
            String pathmd5 = DigestUtils.md5DigestAsHex(fullPath.getBytes());
            if (stringRedisTemplate.opsForValue().get(pathmd5) != null) {
                throw new ApplicationException(submissionLimiterProperties.getErrorMessage());
            }
            stringRedisTemplate.opsForValue().set(pathmd5, fullPath, interval, TimeUnit.MILLISECONDS);
        }
        return methodInvocation.proceed();
    }
}
