/*
 * Drives the example application through MockMvc against real Redis under default settings. A
 * repeated POST from the same device to the same path must be refused within the interval, while
 * other devices, other paths and requests without the Device-Id header pass. The static helpers
 * build requests, assert refusals and recompute the Redis key, and the configuration test reuses
 * them. Because circular bean references are forbidden, context start-up fails if the starter's
 * beans depend on each other in a cycle.
 */
package io.eden.submission.limiter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.eden.common.core.exception.ApplicationException;
import io.eden.submission.limiter.example.ExampleApplication;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;
import org.springframework.web.util.NestedServletException;

/**
 * <p>示例应用在默认配置下的重复提交限制, 使用真实 Redis, 且如 Spring Boot 2.6 起禁止循环引用.</p>
 *
 */
@SpringBootTest(classes = ExampleApplication.class)
@ContextConfiguration(initializers = SubmissionLimiterTest.NoCircularReferences.class)
@AutoConfigureMockMvc
class SubmissionLimiterTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * A random device for each test instance keeps keys from different tests and runs from
     * colliding in the shared Redis.
     */
    private final String device = UUID.randomUUID().toString();

    /**
     * 禁止循环引用.
     */
    static class NoCircularReferences implements ApplicationContextInitializer<GenericApplicationContext> {

        @Override
        public void initialize(final GenericApplicationContext context) {
            context.setAllowCircularReferences(false);
        }

    }

    /**
     * A null device leaves the header off entirely, which is how the tests send requests with no
     * device ID.
     */
    static MockHttpServletRequestBuilder submit(final String uri, final String header, final String device) {
        MockHttpServletRequestBuilder request = post(uri).content("{}");
        return device == null ? request : request.header(header, device);
    }

    /**
     * A refusal is not turned into an HTTP status. MockMvc rethrows the ApplicationException
     * raised while handling the request, wrapped in NestedServletException, so the test unwraps
     * the cause and checks its message.
     */
    static void assertRefused(final MockMvc mockMvc, final MockHttpServletRequestBuilder request, final String message) {
        NestedServletException thrown = assertThrows(NestedServletException.class, () -> mockMvc.perform(request));
        assertThat(thrown.getCause()).isInstanceOf(ApplicationException.class).hasMessage(message);
    }

    /**
     * Recomputes the key the limiter is expected to store: the MD5 hex of
     * device:application:POST:uri. For example, device d, application example and uri /orders hash
     * the text d:example:POST:/orders. getBytes uses the platform default charset.
     */
    static String key(final String device, final String application, final String uri) {
        return DigestUtils.md5DigestAsHex((device + ":" + application + ":POST:" + uri).getBytes());
    }

    @Test
    void repeatedSubmissionIsRefusedWithinTheInterval() throws Exception {
        this.mockMvc.perform(submit("/orders", "Device-Id", this.device)).andExpect(status().isOk());
        assertRefused(this.mockMvc, submit("/orders", "Device-Id", this.device), "请求过于频繁，请稍后重试");
        this.mockMvc.perform(submit("/orders", "Device-Id", "other-" + this.device)).andExpect(status().isOk());
        this.mockMvc.perform(submit("/payments", "Device-Id", this.device)).andExpect(status().isOk());
        this.mockMvc.perform(submit("/carts", "Device-Id", this.device)).andExpect(status().isOk());
        assertRefused(this.mockMvc, submit("/carts", "Device-Id", this.device), "请求过于频繁，请稍后重试");
        // Without the header there is no device to key on, so the repeated request is not limited.
        this.mockMvc.perform(submit("/orders", "Device-Id", null)).andExpect(status().isOk());
        this.mockMvc.perform(submit("/orders", "Device-Id", null)).andExpect(status().isOk());

        // Under the default interval, the test expects the entry to have lapsed after 1100 ms.
        Thread.sleep(1100);
        this.mockMvc.perform(submit("/orders", "Device-Id", this.device)).andExpect(status().isOk());
    }

    @Test
    void simultaneousRepeatsLetOnlyOneThrough() throws Exception {
        // The barrier holds all ten threads until every one has arrived, so the requests reach the
        // limiter together. Exactly one passing shows that concurrent repeats cannot all get past
        // the check.
        CyclicBarrier barrier = new CyclicBarrier(10);
        Callable<Boolean> request = () -> {
            barrier.await();
            try {
                this.mockMvc.perform(submit("/orders", "Device-Id", this.device));
                return true;
            } catch (NestedServletException refused) {
                return false;
            }
        };
        ExecutorService executor = Executors.newFixedThreadPool(10);
        List<Future<Boolean>> results = executor.invokeAll(Collections.nCopies(10, request));
        executor.shutdown();

        int passed = 0;
        for (Future<Boolean> result : results) {
            passed += result.get() ? 1 : 0;
        }
        assertThat(passed).isEqualTo(1);
    }

    @Test
    void annotationIntervalOverridesTheConfiguredOne() throws Exception {
        this.mockMvc.perform(submit("/payments", "Device-Id", this.device)).andExpect(status().isOk());
        // 1100 ms is past the default interval but inside the annotation's 3000 ms, so the repeat
        // must still be refused.
        Thread.sleep(1100);
        assertRefused(this.mockMvc, submit("/payments", "Device-Id", this.device), "请求过于频繁，请稍后重试");
    }

    @Test
    void keyHoldsTheApplicationName() throws Exception {
        // A key for the same device and path under another application name must not block this
        // request, and the key that is written must carry "example".
        this.stringRedisTemplate.opsForValue().set(key(this.device, "other", "/orders"), "other", 5, TimeUnit.SECONDS);
        this.mockMvc.perform(submit("/orders", "Device-Id", this.device)).andExpect(status().isOk());
        assertThat(this.stringRedisTemplate.hasKey(key(this.device, "example", "/orders"))).isTrue();
    }

}
