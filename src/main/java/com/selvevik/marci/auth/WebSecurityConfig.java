/*
 * Sets up WebFlux security: a few routes are open, all others need authentication through a JWT
 * resource server. An API-key filter also runs at the authentication stage for paths under the
 * configured base path plus "ms/". On a key match, the filter puts an authenticated token into the
 * reactive security context for the rest of the chain. Authentication failures from either
 * mechanism go to the injected entry point, and authorization refusals go to the access-denied
 * handler.
 */
package com.selvevik.marci.auth;

import com.selvevik.marci.config.ApiKeyConfig;
import com.selvevik.marci.interceptors.CustomAccessDeniedHandler;
import com.selvevik.marci.interceptors.CustomAuthenticationEntryPoint;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.web.server.WebFilter;

@Configuration
@EnableWebFluxSecurity
public class WebSecurityConfig {

	private final JwtAuthConverter jwtAuthConverter;
	private final CustomAuthenticationEntryPoint customAuthenticationEntryPoint;
	private final CustomAccessDeniedHandler customAccessDeniedHandler;
	private final ApiKeyConfig apiKeyConfig;

	public WebSecurityConfig(JwtAuthConverter jwtAuthConverter,
			CustomAuthenticationEntryPoint customAuthenticationEntryPoint,
			CustomAccessDeniedHandler customAccessDeniedHandler, ApiKeyConfig apiKeyConfig) {
		this.apiKeyConfig = apiKeyConfig;
		this.jwtAuthConverter = jwtAuthConverter;
		this.customAuthenticationEntryPoint = customAuthenticationEntryPoint;
		this.customAccessDeniedHandler = customAccessDeniedHandler;
	}

	@Bean
	public SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http) {
		// Rules match in order, so the four open paths must stay ahead of the catch-all. CSRF is
		// off, so POSTs to the open routes are not refused for lacking a token.
		return http.exceptionHandling(exceptionHandling -> exceptionHandling.authenticationEntryPoint(customAuthenticationEntryPoint)
						.accessDeniedHandler(customAccessDeniedHandler))
				.authorizeExchange(authorize -> authorize
						.pathMatchers("/actuator/info").permitAll()
						.pathMatchers("/actuator/health").permitAll()
						.pathMatchers("/webhook").permitAll()
						.pathMatchers("/tsa/message").permitAll()
						.pathMatchers("/ms/**").authenticated()
						.anyExchange().authenticated())
				.oauth2ResourceServer(oauth2 -> oauth2
						.jwt(jwt -> jwt.jwtAuthenticationConverter(jwtAuthConverter)))
				.csrf(csrf -> csrf.disable())
				.addFilterAt(apiKeyAuthenticationFilter(), SecurityWebFiltersOrder.AUTHENTICATION)
				.build();
	}

	// Requests under "<basePath>ms/" must carry the configured API key header
	private WebFilter apiKeyAuthenticationFilter() {
		return (exchange, chain) -> {
			var path = exchange.getRequest().getURI().getPath();
			System.out.println("Ruta solicitada: " + path);
			// The prefix is built from the base path exactly as configured. For example, a base
			// path of "/api/" matches "/api/ms/orders", while "/api" would need "/apims/".
			if (path.startsWith(apiKeyConfig.getBasePath() + "ms/")) {
				var receivedKey = exchange.getRequest().getHeaders().getFirst(apiKeyConfig.getHeader());
				// The configured value is the receiver of equals, so a missing header (null) fails
				// the comparison instead of throwing.
				if (apiKeyConfig.getValue().equals(receivedKey)) {
					// The three-argument constructor marks the token as authenticated. It has no
					// credentials and no authorities, so role-based rules would still refuse it.
					Authentication auth = new UsernamePasswordAuthenticationToken("apiKeyUser", null, List.of());
					return chain.filter(exchange)
							.contextWrite(ReactiveSecurityContextHolder.withAuthentication(auth));
				}
				// A wrong or absent key ends the exchange through the entry point, using an
				// anonymous subclass because AuthenticationException is abstract.
				return customAuthenticationEntryPoint.commence(exchange, new AuthenticationException("No autorizado") {});
			}
			return chain.filter(exchange);
		};
	}
}
