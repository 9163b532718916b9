/*
 * Spring configuration that registers every component found under the br.com.renvezo package.
 */
package br.com.renvezo.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("br.com.renvezo")
public class AppConfiguration {
}
