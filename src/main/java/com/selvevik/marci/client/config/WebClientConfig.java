/*
 * Publishes one WebClient.Builder bean; the HTTP clients inject it and call build() for each
 * request.
 */
package com.selvevik.marci.client.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientConfig {

    @Bean
    public WebClient.Builder webClient(){
        return WebClient.builder();
    }
}
