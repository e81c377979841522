/*
 * Declares the topic exchange, the queue and the binding that route file-parse messages. The
 * binding uses the queue's own name as its routing key, so publishers must send with exactly that
 * key.
 */
package com.nordero.lkb.config;

import com.nordero.lkb.common.Constants;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 文件解析队列：消息经 weique 交换机按路由键 file_parse_queue 投递，队列持久化，消息留存至被消费
 */
@Configuration
public class RabbitConfig {

    @Bean
    public TopicExchange fileParseExchange() {
        return new TopicExchange(Constants.FILE_PARSE_TOPICEXCHANGE);
    }

    @Bean
    public Queue fileParseQueue() {
        return new Queue(Constants.FILE_PARSE_QUEUE);
    }

    @Bean
    public Binding fileParseBinding() {
        // Inside a @Configuration class these calls return the container's singleton beans, not
        // new instances, so the binding ties together the declared queue and exchange.
        return BindingBuilder.bind(fileParseQueue()).to(fileParseExchange()).with(Constants.FILE_PARSE_QUEUE);
    }
}
