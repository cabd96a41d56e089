/*
 * JPA entity for rows of platform_roles, each a named role with an organization type, a status and
 * an undeletable flag, optionally tied to one organization through org_id. Lombok generates the
 * accessors, equals, hashCode, toString and both constructors.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "platform_roles")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlatformRole {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "pRoleKeyId")
    private int pRoleKeyId;
    @Column(name = "organizationType")
    private Short organizationType;
    @Column(name = "roleName")
    private String roleName;
    /**
     * The organization is loaded together with the role but excluded from Jackson JSON output.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "org_id")
    @JsonIgnore
    private Organization organization;
    private short status;
    private boolean undeletable;
}
