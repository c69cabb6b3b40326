package com.selvevik.marci.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The API key that guards the paths under basePath plus "ms/".
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "api-key")
public class ApiKeyConfig {
  private String basePath;
  private String header;
  private String value;
}
