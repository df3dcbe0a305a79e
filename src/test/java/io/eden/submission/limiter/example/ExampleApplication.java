package io.eden.submission.limiter.example;

import io.eden.submission.limiter.annotation.SubmissionLimiter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>示例应用: 加载本 starter 的 Spring Boot 应用.</p>
 *
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(final String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 下单, 默认间隔内限制重复提交.
     *
     * @param body 请求体
     * @return 请求体
     */
    @PostMapping("/orders")
    @SubmissionLimiter
    public String orders(@RequestBody final String body) {
        // The annotation keeps its default interval, so the configured one applies.
        return body;
    }

    /**
     * 支付, 3000 毫秒内限制重复提交.
     *
     * @param body 请求体
     * @return 请求体
     */
    @PostMapping("/payments")
    @SubmissionLimiter(interval = 3000)
    public String payments(@RequestBody final String body) {
        // 3000 differs from 1000, so it overrides the configured interval.
        return body;
    }

    /**
     * 购物车, 注解在类上: 每个方法都限制重复提交.
     */
    @RestController
    @SubmissionLimiter
    public static class Carts {

        /**
         * 加入购物车.
         *
         * @param body 请求体
         * @return 请求体
         */
        @PostMapping("/carts")
        public String carts(@RequestBody final String body) {
            // This method has no annotation of its own, so the interceptor uses the one on Carts.
            return body;
        }

    }

}
