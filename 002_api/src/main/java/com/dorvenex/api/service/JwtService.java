/*
 * Every token is HMAC-signed with one key built from the jwt.secret property and expires 24 hours
 * after issue. The three generators feed createToken with their own subject and claims.
 * validateTokens checks revocation, signature and expiry, and the extract methods parse the token
 * again to read its subject or claims. The revocation set lives only in this instance's memory.
 */
package com.dorvenex.api.service;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

/**
 * Signs and reads the tokens of customers (subject: mobile number), portal staff (subject: email,
 * with organization and user keys as claims) and pre-login callers (subject: IP address).
 */
@Service
public class JwtService {

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; the L suffix makes the whole product a long.
	 */
	private static final long TOKEN_VALIDITY_MS = 24L * 60 * 60 * 1000;

	private final SecretKey key;
	private final Set<String> revokedTokens = ConcurrentHashMap.newKeySet();

	public JwtService(@Value("${jwt.secret}") String secret) {
		// hmacShaKeyFor picks the HMAC-SHA variant from the key length and throws WeakKeyException
		// when the UTF-8 secret is shorter than 256 bits.
		this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
	}

	public String generateToken(String mobileNumber) {
		return createToken(new HashMap<>(), mobileNumber);
	}

	public String generateToken(String email, String username, Integer organizationKeyId, Short organizationType,
			Long pUserKeyId) {
		Map<String, Object> claims = new HashMap<>();
		claims.put("username", username);
		claims.put("organizationKeyId", organizationKeyId);
		claims.put("organizationType", organizationType);
		claims.put("UserKeyId", pUserKeyId);
		return createToken(claims, email);
	}

	public String generateTokens(String ipAddress) {
		return createToken(new HashMap<>(), ipAddress);
	}

	private String createToken(Map<String, Object> claims, String subject) {
		Date now = new Date();
		return Jwts.builder().claims(claims).subject(subject).issuedAt(now)
				.expiration(new Date(now.getTime() + TOKEN_VALIDITY_MS)).signWith(key).compact();
	}

	public boolean validateTokens(String token) {
		try {
			// Revocation is checked first, and then parse verifies the signature. An expired token
			// makes parse throw ExpiredJwtException, a JwtException, so the catch returns false.
			return !revokedTokens.contains(token) && parse(token).getExpiration().after(new Date());
		} catch (JwtException | IllegalArgumentException e) {
			return false;
		}
	}

	public String extractUsername(String token) {
		return parse(token).getSubject();
	}

	public Map<String, Object> extractClaims(String token) {
		return new HashMap<>(parse(token));
	}

	public void revokeToken(String token) {
		revokedTokens.add(token);
	}

	private Claims parse(String token) {
		return Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
	}
}
