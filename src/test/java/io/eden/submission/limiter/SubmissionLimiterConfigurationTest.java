/*
 * Runs the example application against real Redis with a custom ID header, a custom refusal
 * message and a 1500 ms interval. It also registers the application's own limiter interceptor.
 * Requests go through MockMvc, and the test reads Redis directly for the key that each accepted
 * submission leaves. The request, key and refusal helpers come from the default-configuration
 * test.
 */
package io.eden.submission.limiter;

import static io.eden.submission.limiter.SubmissionLimiterTest.assertRefused;
import static io.eden.submission.limiter.SubmissionLimiterTest.key;
import static io.eden.submission.limiter.SubmissionLimiterTest.submit;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.eden.submission.limiter.core.SubmissionLimiterInterceptor;
import io.eden.submission.limiter.example.ExampleApplication;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * <p>示例应用的配置属性与自定义拦截器, 使用真实 Redis.</p>
 *
 */
@SpringBootTest(classes = {ExampleApplication.class, SubmissionLimiterConfigurationTest.OwnInterceptor.class}, properties = {
        "io.eden.submission.limiter.header-id-name=X-Client",
        "io.eden.submission.limiter.error-message=slow down",
        "io.eden.submission.limiter.interval=1500"})
@AutoConfigureMockMvc
class SubmissionLimiterConfigurationTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    // A fresh random device for each test instance keeps this test's Redis keys apart from other
    // tests and earlier runs.
    private final String device = UUID.randomUUID().toString();

    /**
     * 应用自己的拦截器, 环境标识为 own.
     */
    @TestConfiguration
    static class OwnInterceptor {

        /**
         * The test expects the stored key to use "own" as the application part, so this bean is
         * the one that handles requests.
         */
        @Bean
        SubmissionLimiterInterceptor ownInterceptor(final RedisConnectionFactory redisConnectionFactory) {
            return new SubmissionLimiterInterceptor(redisConnectionFactory, "own");
        }

    }

    @Test
    void applicationOwnInterceptorIsUsed() throws Exception {
        this.mockMvc.perform(submit("/orders", "X-Client", this.device)).andExpect(status().isOk());
        assertThat(this.stringRedisTemplate.hasKey(key(this.device, "own", "/orders"))).isTrue();
    }

    @Test
    void settingsTakeEffect() throws Exception {
        this.mockMvc.perform(submit("/orders", "X-Client", this.device)).andExpect(status().isOk());
        assertRefused(this.mockMvc, submit("/orders", "X-Client", this.device), "slow down");
        // Device-Id is no longer the configured header, so these requests carry no recognised ID
        // and both are let through.
        this.mockMvc.perform(submit("/orders", "Device-Id", this.device)).andExpect(status().isOk());
        this.mockMvc.perform(submit("/orders", "Device-Id", this.device)).andExpect(status().isOk());

        // 1100 ms is still inside the configured 1500 ms interval, so the entry from the first
        // X-Client request still blocks.
        Thread.sleep(1100);
        assertRefused(this.mockMvc, submit("/orders", "X-Client", this.device), "slow down");
    }

}
