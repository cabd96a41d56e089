/*
 * Manages an organization's platform roles and their per-feature access levels for the signed-in
 * user, whom the public methods read from the Spring Security context. Methods that take a role id
 * load the role and pass it through checkRoleOwnership before reading or changing it, so roles of
 * another organization look absent. Roles are soft-deleted by setting status -1, and listing skips
 * that status. Creating a role, and the first listing for an organization with no roles, also
 * writes one access level per feature of the organization type, granting read and selection and,
 * outside Dashboard, Consumers, Payments and Reports, action.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.PlatformRoleAccessLevelDto;
import com.dorvenex.api.dto.PlatformRolesDTO;
import com.dorvenex.api.dto.PlatformRolesGetDto;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.UserType;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.PlatformRoleAccessLevelRepository;
import com.dorvenex.api.repo.PlatformRoleFeaturesRepository;
import com.dorvenex.api.repo.PlatformRoleRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.SubscriptionRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.repo.UserTypeRepository;
import com.dorvenex.api.service.PlatformRoleService;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class PlatformRoleServiceImpl implements PlatformRoleService {

    private final OrganizationRepository orgRepo;
    private final PlatformUserRepository platformUserRepository;
    private final UserTypeRepository userTypeRepository;
    private final NotificationReadStatusRepository notificationReadStatusRepository;
    private final NotificationRepository notificationRepository;
    private final SubscriptionRepository subscriptionRepository;
    private final UserRepository userRepository;
    private final PlatformRoleRepository platformRoleRepository;
    private final PlatformRoleFeaturesRepository platformRoleFeaturesRepository;
    private final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository;
    private final AuditService auditService;

    /**
     * Looks up a user type by name, ignoring case, and turns a missing one into a
     * ResourceNotFoundException naming the value; getUserTypeByTypeNo does the same by type
     * number.
     */
    private UserType getUserTypeByTypeName(String typeName) {
        return userTypeRepository.findByTypeNameIgnoreCase(typeName)
                .orElseThrow(() -> new ResourceNotFoundException("UserType with name '" + typeName + "' not found"));
    }
    private UserType getUserTypeByTypeNo(short typeNo) {
        return userTypeRepository.findByTypeNo(typeNo)
                .orElseThrow(() -> new ResourceNotFoundException("UserType with type number '" + typeNo + "' not found"));
    }


    /**
     * Returns the user held by the security context's principal. A principal of any other type,
     * such as an anonymous one, makes the call fail with a RuntimeException, so callers need an
     * authenticated request.
     */
    private PlatformUser getAuthenticatedUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        if (principal instanceof UserInfoUserDetails) {
            return ((UserInfoUserDetails) principal).getUser();
        } else {
            throw new RuntimeException("Unable to retrieve user from security context");
        }
    }
    /**
     * Rejects a role with no organization, or one whose organization key differs from the
     * caller's, using the same "does not exist" message as a failed lookup so foreign roles read
     * exactly like missing ones.
     */
    private void checkRoleOwnership(PlatformRole platformRole) {
        PlatformUser user = getAuthenticatedUser();
        if (platformRole.getOrganization() == null || !Objects.equals(platformRole.getOrganization().getOrganizationKeyId(),
                user.getOrganization().getOrganizationKeyId())) {
            throw new RuntimeException("Role with ID " + platformRole.getPRoleKeyId() + " does not exist");
        }
    }
    /**
     * Any status other than 1, including the deleted marker -1, is shown as InActive.
     */
    private PlatformRolesGetDto convertToDto(PlatformRole platformRole) {
        PlatformRolesGetDto platformRolesGetDto = new PlatformRolesGetDto();
        platformRolesGetDto.setPRoleKeyId(platformRole.getPRoleKeyId());
        platformRolesGetDto.setRoleName(platformRole.getRoleName());
        platformRolesGetDto.setUndeletable(platformRole.isUndeletable());
        if(platformRole.getStatus()==1){
            platformRolesGetDto.setStatus("Active");
        }else {
            platformRolesGetDto.setStatus("InActive");
        }
        return platformRolesGetDto;
    }

    @Override
    public List<PlatformRolesGetDto> getAllOrgRoles(String search) {
        PlatformUser user=getAuthenticatedUser();
        List<PlatformRole> orgRoles = platformRoleRepository.findByOrganizationAndStatusNot(user.getOrganization(),(short)-1);
        List<PlatformRolesGetDto> collect = orgRoles
                .stream()
                .filter(f->search ==null || f.getRoleName().contains(search))
                .map(this::convertToDto)
                .collect(Collectors.toList());
        // The seeding test looks at the unfiltered list, so a search that matches nothing does not
        // trigger it; only an organization with no non-deleted role gets the four default roles.
        if(orgRoles.isEmpty()){
            // Organization has no roles yet: seed the default ones
            List<String> collect1 = Arrays.asList("Manager Head", "Staff", "Store Manager", "Store Operator");
            for (String roleName : collect1) {
                System.out.println("Creating role: " + roleName);
                PlatformRole platformRole=new PlatformRole();
                platformRole.setRoleName(roleName);
                platformRole.setOrganization(user.getOrganization());
                platformRole.setOrganizationType(user.getOrganization().getOrganizationType());
                // Defaults start active and undeletable, so deletePlatformRole and
                // updatePlatformRoleName both refuse them later.
                platformRole.setStatus((short) 1);
                platformRole.setUndeletable(true);
                // The role is saved before its access levels are built so each level refers to a
                // stored role.
                platformRoleRepository.save(platformRole);
                System.out.println("Saved role: " + roleName);

                // Create an access level for every feature of the organization type
                platformRoleFeaturesRepository.findByOrgType(platformRole.getOrganizationType())
                        .stream()
                        .map(m -> {
                            System.out.println("Mapping feature: " + m.getFeatureName());
                            PlatformRoleAccessLevel platformRoleAccessLevel = new PlatformRoleAccessLevel();
                            platformRoleAccessLevel.setPlatformRole(platformRole);
                            platformRoleAccessLevel.setRoleFeatures(m);
                            platformRoleAccessLevel.setRead(true);
                            platformRoleAccessLevel.setSelected(true);
                            // Worked cases: feature "Stores" on "Store Manager" gets read,
                            // selected and action, with write and delete left untouched. The same
                            // feature on "Staff" falls to the next branch and gets action with
                            // write and delete set false. "Reports" on any role gets only read and
                            // selected.
                            if (
                                    m.getFeatureName().equalsIgnoreCase("stores") && (
                                            (platformRole.getRoleName().equalsIgnoreCase("Store Manager")) || (platformRole.getRoleName().equalsIgnoreCase("Store Operator"))
                                    )
                            ) {
                                    platformRoleAccessLevel.setAction(true);
                            }else if (
                                    !m.getFeatureName().equalsIgnoreCase("Dashboard") &&
                                            !m.getFeatureName().equalsIgnoreCase("Consumers") &&
                                            !m.getFeatureName().equalsIgnoreCase("Payments") &&
                                            !m.getFeatureName().equalsIgnoreCase("Reports")
                            ) {
                                    platformRoleAccessLevel.setDelete(false);
                                    platformRoleAccessLevel.setWrite(false);
                                    platformRoleAccessLevel.setAction(true);
                            }
                            // Each level is saved inside the mapping step. The closing toList()
                            // pulls every element through the lazy stream, so without it no access
                            // level would be written.
                            platformRoleAccessLevelRepository.save(platformRoleAccessLevel);

                            return m;
                        }).toList();


            }
            // Reads the roles again after seeding so the response includes the new defaults,
            // filtered by the same search rule.
            collect = platformRoleRepository.findByOrganizationAndStatusNot(user.getOrganization(), (short) -1)
                    .stream()
                    .filter(f -> search == null || f.getRoleName().contains(search))
                    .map(this::convertToDto)
                    .collect(Collectors.toList());
            return collect;

        }
        return collect;
    }

    @Override
    public String createPlatformRole(PlatformRolesDTO platformRolesDTO) {

        // A null DTO, a null name or a blank name is rejected before any lookup.
        if (platformRolesDTO == null || platformRolesDTO.getRoleName() == null || platformRolesDTO.getRoleName().trim().isEmpty()) {
            throw new IllegalArgumentException("Role name cannot be null or empty");
        }

        PlatformUser platformUser = getAuthenticatedUser();
        Organization organization = platformUser.getOrganization();

        // The duplicate check and the stored name both use the trimmed name, so " Staff " collides
        // with an existing "Staff".
        boolean exists = platformRoleRepository.existsByRoleNameAndOrganization(platformRolesDTO.getRoleName().trim(), organization);
        if (exists) {
            throw new ResourceNotFoundException("Role with the same name already exists in Your organization");
        }

        PlatformRole platformRole=new PlatformRole();
        platformRole.setRoleName(platformRolesDTO.getRoleName().trim());
        platformRole.setOrganization(organization);
        platformRole.setOrganizationType(organization.getOrganizationType());
        platformRole.setStatus((short) 1);
        // User-created roles can be deleted and renamed, unlike the seeded defaults.
        platformRole.setUndeletable(false);
        platformRoleRepository.save(platformRole);

        // Create an access level for every feature of the organization type
        platformRoleFeaturesRepository.findByOrgType(platformRole.getOrganizationType())
                .stream()
                .map(m -> {
                    PlatformRoleAccessLevel platformRoleAccessLevel = new PlatformRoleAccessLevel();
                    platformRoleAccessLevel.setPlatformRole(platformRole);
                    platformRoleAccessLevel.setRoleFeatures(m);
                    platformRoleAccessLevel.setRead(true);
                    platformRoleAccessLevel.setSelected(true);

                    // Applies the seeding rule without the store-role branch: outside Dashboard,
                    // Consumers, Payments and Reports the level gets action with write and delete
                    // set false, and those four keep only read and selected.
                    if (!m.getFeatureName().equalsIgnoreCase("Dashboard") &&
                            !m.getFeatureName().equalsIgnoreCase("Consumers") &&
                            !m.getFeatureName().equalsIgnoreCase("Payments") &&
                            !m.getFeatureName().equalsIgnoreCase("Reports")) {

                        platformRoleAccessLevel.setDelete(false);
                        platformRoleAccessLevel.setWrite(false);
                        platformRoleAccessLevel.setAction(true);
                    }

                    // As in seeding, the terminal toList() is what forces this save to run for
                    // every feature.
                    platformRoleAccessLevelRepository.save(platformRoleAccessLevel);
                    return m;
                }).toList();

        return "Platform role created successfully";
    }


    @Override
    public void deletePlatformRole(int roleId) {
        PlatformRole platformRole = platformRoleRepository.findById(roleId)
                .orElseThrow(() -> new RuntimeException("Role with ID " + roleId + " does not exist"));
        checkRoleOwnership(platformRole);
        if (platformRole.isUndeletable()) {
            throw new RuntimeException("Role cannot be deleted");
        }

        // Status -1 hides the role from getAllOrgRoles, while the row and its access levels stay
        // stored.
        platformRole.setStatus((short) -1);
        platformRoleRepository.save(platformRole);
    }
    /**
     * Flattens a level with its feature and role ids and names; it reads through both relations,
     * so the level must have a feature and a role set.
     */
    private PlatformRoleAccessLevelDto convertToRoleAccessLevelDtoDto(PlatformRoleAccessLevel platformRoleAccessLevel) {
        PlatformRoleAccessLevelDto platformRoleAccessLevelDto = new PlatformRoleAccessLevelDto();
        platformRoleAccessLevelDto.setAccessId(platformRoleAccessLevel.getAccessId());
        platformRoleAccessLevelDto.setRead(platformRoleAccessLevel.getRead());
        platformRoleAccessLevelDto.setAction(platformRoleAccessLevel.getAction());
        platformRoleAccessLevelDto.setDelete(platformRoleAccessLevel.getDelete());
        platformRoleAccessLevelDto.setWrite(platformRoleAccessLevel.getWrite());
        platformRoleAccessLevelDto.setSelected(platformRoleAccessLevel.getSelected());
        platformRoleAccessLevelDto.setFeatureId(platformRoleAccessLevel.getRoleFeatures().getFeatureId());
        platformRoleAccessLevelDto.setFeatureName(platformRoleAccessLevel.getRoleFeatures().getFeatureName());
        platformRoleAccessLevelDto.setPRoleKeyId(platformRoleAccessLevel.getPlatformRole().getPRoleKeyId());
        platformRoleAccessLevelDto.setRoleName(platformRoleAccessLevel.getPlatformRole().getRoleName());
        return platformRoleAccessLevelDto;
    }
    @Override
    public List<PlatformRoleAccessLevelDto> getPlatformRoleAccessLevelDtoByRole(int id) {

        PlatformRole platformRole=platformRoleRepository.findById(id).orElseThrow(()-> new RuntimeException("Role with ID " + id + " does not exist"));
        checkRoleOwnership(platformRole);

        return  platformRoleAccessLevelRepository.findByPlatformRole(platformRole)
                .stream()
                .map(this::convertToRoleAccessLevelDtoDto)
                .toList();
    }

    @Override
    public String updatePlatformRoleAccessLevelDtoByRole(List<PlatformRoleAccessLevelDto> platformRoleAccessLevelDtos) {
        if (platformRoleAccessLevelDtos == null || platformRoleAccessLevelDtos.isEmpty()) {
            return "No access levels to update.";
        }

        PlatformRole platformRole = platformRoleRepository.findById(platformRoleAccessLevelDtos.get(0).getPRoleKeyId())
                .orElseThrow(() -> new RuntimeException("Role with ID " + platformRoleAccessLevelDtos.get(0).getPRoleKeyId() + " does not exist"));
        checkRoleOwnership(platformRole);


        for (PlatformRoleAccessLevelDto accessLevelDto : platformRoleAccessLevelDtos) {
            PlatformRoleAccessLevel platformRoleAccessLevel = platformRoleAccessLevelRepository.findById(accessLevelDto.getAccessId())
                    .orElseThrow(() -> new RuntimeException("Access level with ID " + accessLevelDto.getAccessId() + " does not exist"));
            // Each entry must belong to that first role, or the call fails with a "does not exist"
            // message. The check runs per entry inside the loop, so entries before a mismatching
            // one have already been passed to save.
            if (!Objects.equals(platformRoleAccessLevel.getPlatformRole().getPRoleKeyId(), platformRole.getPRoleKeyId())) {
                throw new RuntimeException("Access level with ID " + accessLevelDto.getAccessId() + " does not exist");
            }

            // Update fields from DTO
            platformRoleAccessLevel.setRead(accessLevelDto.getRead());
            platformRoleAccessLevel.setWrite(accessLevelDto.getWrite());
            platformRoleAccessLevel.setDelete(accessLevelDto.getDelete());
            platformRoleAccessLevel.setAction(accessLevelDto.getAction());
            platformRoleAccessLevel.setSelected(accessLevelDto.getSelected());

            // Save the updated entity back to the repository
            platformRoleAccessLevelRepository.save(platformRoleAccessLevel);
        }

        return "Access levels updated successfully.";
    }
    @Override
    public void updatePlatformRoleName(PlatformRolesDTO platformRolesDTO, int roleId) {
        PlatformRole exPlatformRole=platformRoleRepository.findById(roleId).orElseThrow(() -> new RuntimeException("Role not found"));
        checkRoleOwnership(exPlatformRole);
        boolean exists = platformRoleRepository.existsByRoleNameAndOrganizationAndRoleKeyIdNot(
                platformRolesDTO.getRoleName(),
                exPlatformRole.getOrganization(),
                (long) roleId
        );

        if (exists) {
            throw new ResourceNotFoundException("Role with the same name already exists in your organization");
        }
        // Deleted and undeletable roles are refused only after the duplicate check, so a clashing
        // name is reported first even for a default role.
        if(exPlatformRole.getStatus()==-1||exPlatformRole.isUndeletable()){
            throw new RuntimeException("Role cannot be updated");
        }
        exPlatformRole.setRoleName(platformRolesDTO.getRoleName());
        platformRoleRepository.save(exPlatformRole);

    }

    /**
     * Spring injects every collaborator through this single constructor into final fields.
     */
    public PlatformRoleServiceImpl(final OrganizationRepository orgRepo,
            final PlatformUserRepository platformUserRepository, final UserTypeRepository userTypeRepository,
            final NotificationReadStatusRepository notificationReadStatusRepository,
            final NotificationRepository notificationRepository, final SubscriptionRepository subscriptionRepository,
            final UserRepository userRepository, final PlatformRoleRepository platformRoleRepository,
            final PlatformRoleFeaturesRepository platformRoleFeaturesRepository,
            final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository, final AuditService auditService) {
        this.orgRepo = orgRepo;
        this.platformUserRepository = platformUserRepository;
        this.userTypeRepository = userTypeRepository;
        this.notificationReadStatusRepository = notificationReadStatusRepository;
        this.notificationRepository = notificationRepository;
        this.subscriptionRepository = subscriptionRepository;
        this.userRepository = userRepository;
        this.platformRoleRepository = platformRoleRepository;
        this.platformRoleFeaturesRepository = platformRoleFeaturesRepository;
        this.platformRoleAccessLevelRepository = platformRoleAccessLevelRepository;
        this.auditService = auditService;
    }

}
