package io.eden.submission.limiter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.eden.common.core.exception.ApplicationException;
import io.eden.submission.limiter.example.ExampleApplication;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;
import org.springframework.web.util.NestedServletException;

/**
 * <p>示例应用在默认配置下的重复提交限制, 使用真实 Redis.</p>
 *
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class SubmissionLimiterTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    private final String device = UUID.randomUUID().toString();

    static MockHttpServletRequestBuilder submit(final String uri, final String header, final String device) {
        MockHttpServletRequestBuilder request = post(uri).content("{}");
        return device == null ? request : request.header(header, device);
    }

    static void assertRefused(final MockMvc mockMvc, final MockHttpServletRequestBuilder request, final String message) {
        NestedServletException thrown = assertThrows(NestedServletException.class, () -> mockMvc.perform(request));
        assertThat(thrown.getCause()).isInstanceOf(ApplicationException.class).hasMessage(message);
    }

    static String key(final String device, final String application, final String uri) {
        return DigestUtils.md5DigestAsHex((device + ":" + application + ":POST:" + uri).getBytes());
    }

    @Test
    void repeatedSubmissionIsRefusedWithinTheInterval() throws Exception {
        this.mockMvc.perform(submit("/orders", "Device-Id", this.device)).andExpect(status().isOk());
        assertRefused(this.mockMvc, submit("/orders", "Device-Id", this.device), "请求过于频繁，请稍后重试");
        this.mockMvc.perform(submit("/orders", "Device-Id", "other-" + this.device)).andExpect(status().isOk());
        this.mockMvc.perform(submit("/payments", "Device-Id", this.device)).andExpect(status().isOk());
        this.mockMvc.perform(submit("/orders", "Device-Id", null)).andExpect(status().isOk());
        this.mockMvc.perform(submit("/orders", "Device-Id", null)).andExpect(status().isOk());

        Thread.sleep(1100);
        this.mockMvc.perform(submit("/orders", "Device-Id", this.device)).andExpect(status().isOk());
    }

    @Test
    void annotationIntervalOverridesTheConfiguredOne() throws Exception {
        this.mockMvc.perform(submit("/payments", "Device-Id", this.device)).andExpect(status().isOk());
        Thread.sleep(1100);
        assertRefused(this.mockMvc, submit("/payments", "Device-Id", this.device), "请求过于频繁，请稍后重试");
    }

    @Test
    void keyHoldsTheApplicationName() throws Exception {
        this.stringRedisTemplate.opsForValue().set(key(this.device, "other", "/orders"), "other", 5, TimeUnit.SECONDS);
        this.mockMvc.perform(submit("/orders", "Device-Id", this.device)).andExpect(status().isOk());
        assertThat(this.stringRedisTemplate.hasKey(key(this.device, "example", "/orders"))).isTrue();
    }

}
