/*
 * Records one login session per row in session_history: the user, whether it was a guest login,
 * the client IP address, and the login and logout timestamps.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Entity @Table(name = "session_history") @Data @AllArgsConstructor
@NoArgsConstructor
public class SessionHistory
{
    /**
     * The database identity column assigns this value on insert, so it stays null until the entity
     * is persisted and flushed.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "sessionKeyId") private Long sessionKeyId;

    /**
     * No fetch type is given, so the many-to-one default of eager loading applies.
     */
    @ManyToOne @JoinColumn(name = "userKeyId") private User user;

    @Column(name = "guestLogin") private Boolean guestLogin;

    @Column(name = "ipAddress") private String ipAddress;

    @Column(name = "loginDateTime") @Temporal(TemporalType.TIMESTAMP) private Date loginDateTime;

    @Column(name = "logoutDateTime") @Temporal(TemporalType.TIMESTAMP) private Date logoutDateTime;

}
