/*
 * Spring Data JPA repository with Integer keys; every finder is scoped to one organization.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.UploadedFile;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for the documents uploaded for organizations.
 */
public interface UploadedFileRepository extends JpaRepository<UploadedFile, Integer> {

    List<UploadedFile> findAllByOrganization(Organization organization);

    /**
     * Despite the findAll prefix, this returns a single entity: the file with that id within the
     * organization, or null when none matches.
     */
    UploadedFile findAllByIdAndOrganization(Integer id, Organization organization);

    List<UploadedFile> findAllByOrganizationAndAndDocumentType(Organization organization, String documentType);
}
