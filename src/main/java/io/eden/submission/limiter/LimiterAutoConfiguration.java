/*
 * Auto-configures submission limiting for web applications, with this class acting as its own
 * Spring AOP advisor. It builds the interceptor bean from a Redis connection factory and the
 * application name. It selects join points on classes or methods that carry SubmissionLimiter, and
 * supplies the interceptor, loaded with the bound properties, as their advice.
 */
package io.eden.submission.limiter;

import io.eden.submission.limiter.annotation.SubmissionLimiter;
import io.eden.submission.limiter.core.SubmissionLimiterInterceptor;
import io.eden.submission.limiter.core.SubmissionLimiterProperties;

import org.aopalliance.aop.Advice;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.ComposablePointcut;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.connection.RedisConnectionFactory;

@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(SubmissionLimiterProperties.class)
public class LimiterAutoConfiguration extends AbstractPointcutAdvisor {
    private static final long serialVersionUID = 378603668144419759L;

    @Autowired
    private Environment env;

    @Autowired
    @Lazy
    private SubmissionLimiterInterceptor submissionLimiterInterceptor;

    @Autowired
    private SubmissionLimiterProperties properties;

    @Bean
    @ConditionalOnMissingBean
    public SubmissionLimiterInterceptor submissionLimiterInterceptor(RedisConnectionFactory connectionFactory) {
        // The name is null when spring.application.name is not set.
        return new SubmissionLimiterInterceptor(connectionFactory, env.getProperty("spring.application.name"));
    }

    @Override
    public Pointcut getPointcut() {
        // The first matcher checks for the annotation on the target class, the second on a single
        // method; either one is enough to apply the advice.
        return new ComposablePointcut(new AnnotationMatchingPointcut(SubmissionLimiter.class))
                .union(new AnnotationMatchingPointcut(null, SubmissionLimiter.class));
    }

    @Override
    public Advice getAdvice() {
        // The properties are handed over each time the advice is requested, and the value returned
        // by setProperties serves as the advice.
        return submissionLimiterInterceptor.setProperties(properties);
    }
}
