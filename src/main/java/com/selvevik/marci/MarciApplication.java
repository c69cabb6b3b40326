/*
 * Starts the Spring application, whose auto-configuration and component scan begin from this
 * package.
 */
package com.selvevik.marci;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MarciApplication {

  public static void main(String[] args) {
    SpringApplication.run(MarciApplication.class, args);
  }
}
