/*
 * JPA entity recording one platform user's read, write and delete rights on a titled path, with
 * finer sub-menu rights held in a separate table keyed by this row's id. Lombok supplies
 * accessors, equality and both constructors.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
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

import java.util.List;

@Entity
@Table(name = "platform_user_permission")
@AllArgsConstructor
@NoArgsConstructor
@Data
public class PlatformUserPermission {
    /**
     * The database's identity column assigns this id, so it stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "pUserPermissionKeyId")
    private Integer pUserPermissionKeyId;
    @Column(name = "title")
    private String title;
    @Column(name = "path")
    private String path;

    @Column(name = "canDelete")
    private Boolean canDelete;
    @Column(name = "canRead")
    private Boolean canRead;
    @Column(name = "canWrite")
    private Boolean canWrite;
    /**
     * Eager fetching loads the owning user together with every permission row.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "pUserKeyId", referencedColumnName = "pUserKeyId")
    private PlatformUser platformUser;

    /**
     * Rows in the collection table have no identity of their own; they are loaded eagerly and
     * saved along with this entity.
     */
    @ElementCollection(targetClass = SubMenuPermission.class, fetch = FetchType.EAGER)
    @CollectionTable(name = "platform_user_subMenu_permission",
            joinColumns = @JoinColumn(name = "pUserPermissionKeyId"))
    private List<SubMenuPermission> subMenuPermissions;
}
