/*
 * JPA entity for the "otp" table, holding one generated code per row together with the mobile
 * number and IP address it was issued to, its generation and expiry times, whether and when it was
 * used, a count of wrong entries, and the owning User. Lombok supplies the accessors,
 * equals/hashCode and both constructors.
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
import org.hibernate.annotations.ColumnDefault;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Entity
@Table(name = "otp")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class OTP {

    @Id
    @Column(name = "otpId")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long otpId;

    @Column(name = "mobileNumber")
    private String mobileNumber;

    @Column(name = "ipAddress")
    private String ipAddress;

    @Column(name = "otp")
    private String otp;

    @Column(name = "generatedTime")
    private LocalDateTime generatedTime;

    @Column(name = "expiryTime")
    private LocalDateTime expiryTime;

    /**
     * Boxed Boolean, so a row can carry null here as well as true or false.
     */
    @Column(name = "utilized")
    private Boolean utilized;

    @Column(name = "utilizedTime")
    private LocalDateTime utilizedTime;

    /**
     * Wrong codes entered against this OTP; the fifth uses it up. Rows stored before it start at 0.
     */
    @ColumnDefault("0")
    @Column(name = "failedAttempts")
    private int failedAttempts;

    /**
     * Links through the userKeyId column, and JPA fetches a many-to-one eagerly unless told
     * otherwise.
     */
    @ManyToOne
    @JoinColumn(name ="userKeyId")
    private User user;

}
