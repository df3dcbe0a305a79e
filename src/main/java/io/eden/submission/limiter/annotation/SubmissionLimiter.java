/*
 * Marks a class or method for submission limiting; it is kept at runtime so the advisor's pointcut
 * can find it.
 */
package io.eden.submission.limiter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface SubmissionLimiter {

    /**
     * 多长的时间内限制
     * 默认 1000 毫秒
     *
     * @return 限制毫秒
     */
    int interval() default 1000;
}
