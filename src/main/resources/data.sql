-- Rows the code looks up by number or name. Runs on every start: each insert adds only what is missing.

-- counters of the unique ids the code numbers from (customers, organizations, support tickets)
INSERT IGNORE INTO order_number (orderNo, nextOrderNumber) VALUES ('CHACUS', 1), ('CHAORG', 1), ('CPS', 1);

-- organization types, by the numbers and names the code compares
INSERT INTO user_type (typeNo, typeName)
SELECT v.typeNo, v.typeName FROM (SELECT 0 AS typeNo, 'Dorvenex' AS typeName UNION ALL SELECT 1, 'Merchant'
        UNION ALL SELECT 2, 'Manufacturer' UNION ALL SELECT 3, 'Merchant&Manufacturer') v
WHERE NOT EXISTS (SELECT 1 FROM user_type t WHERE t.typeNo = v.typeNo);

-- the portal's menu of each organization type: groups, and the features that roles are given access to
INSERT INTO platform_role_features_group (group_name, group_order, org_type, sub_main_in, icon)
SELECT g.name, g.ord, t.n, g.sub, g.icon
FROM (SELECT 'Dashboard' AS name, 1 AS ord, 0 AS sub, 'dashboard' AS icon UNION ALL SELECT 'Stores', 2, 0, 'store'
        UNION ALL SELECT 'Catalogue', 3, 1, 'catalogue' UNION ALL SELECT 'Consumers', 4, 0, 'consumers'
        UNION ALL SELECT 'Payments', 5, 0, 'payments' UNION ALL SELECT 'Reports', 6, 0, 'reports') g
CROSS JOIN (SELECT 0 AS n UNION ALL SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3) t
WHERE NOT EXISTS (SELECT 1 FROM platform_role_features_group x WHERE x.group_name = g.name AND x.org_type = t.n);

INSERT INTO platform_role_features (feature_name, org_type, feature_path, menu_order, group_id)
SELECT f.name, t.n, f.path, f.ord,
        (SELECT MIN(g.group_id) FROM platform_role_features_group g WHERE g.group_name = f.grp AND g.org_type = t.n)
FROM (SELECT 'Dashboard' AS grp, 'Dashboard' AS name, '/dashboard' AS path, 1 AS ord
        UNION ALL SELECT 'Stores', 'stores', '/stores', 1
        UNION ALL SELECT 'Catalogue', 'Brands', '/brands', 1
        UNION ALL SELECT 'Catalogue', 'Category Manager', '/category-manager', 2
        UNION ALL SELECT 'Catalogue', 'Product Parameter', '/product-parameter', 3
        UNION ALL SELECT 'Catalogue', 'Promotions', '/promotions', 4
        UNION ALL SELECT 'Consumers', 'Consumers', '/consumers', 1
        UNION ALL SELECT 'Payments', 'Payments', '/payments', 1
        UNION ALL SELECT 'Reports', 'Reports', '/reports', 1) f
CROSS JOIN (SELECT 0 AS n UNION ALL SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3) t
WHERE NOT EXISTS (SELECT 1 FROM platform_role_features x WHERE x.feature_name = f.name AND x.org_type = t.n);

-- the platform's own organization
INSERT INTO organizations (organizationName, displayName, organizationType, primaryEmailId, status, deleted, manufacture_action)
SELECT 'Dorvenex', 'Dorvenex', 0, 'team@portal.example', 1, 0, 0 FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM organizations WHERE organizationName = 'Dorvenex' AND organizationType = 0);

-- "Dorvenex Admin", the platform organization's own, and "Administrator", that the owners of merchants of types 1 to 3 share
INSERT INTO platform_roles (organizationType, roleName, org_id, status, undeletable)
SELECT t.n, IF(t.n = 0, 'Dorvenex Admin', 'Administrator'), o.organizationKeyId, 1, 1
FROM (SELECT 0 AS n UNION ALL SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3) t
LEFT JOIN organizations o ON t.n = 0 AND o.organizationName = 'Dorvenex' AND o.organizationType = 0
WHERE NOT EXISTS (SELECT 1 FROM platform_roles r WHERE r.organizationType = t.n
        AND r.roleName = IF(t.n = 0, 'Dorvenex Admin', 'Administrator') AND r.org_id <=> o.organizationKeyId)
ORDER BY t.n;

-- each of these roles reads, writes, deletes and acts on every feature of its type
INSERT INTO platform_role_access_level (feature_id, role_id, is_read, is_write, is_delete, is_action, is_selected)
SELECT f.feature_id, r.pRoleKeyId, 1, 1, 1, 1, 1
FROM platform_roles r JOIN platform_role_features f ON f.org_type = r.organizationType
LEFT JOIN organizations o ON o.organizationKeyId = r.org_id
WHERE ((r.roleName = 'Administrator' AND r.org_id IS NULL AND r.organizationType > 0)
        OR (r.roleName = 'Dorvenex Admin' AND o.organizationName = 'Dorvenex' AND o.organizationType = 0))
        AND NOT EXISTS (SELECT 1 FROM platform_role_access_level a WHERE a.role_id = r.pRoleKeyId AND a.feature_id = f.feature_id);

-- the first administrator (password Admin#2026, BCrypt): change it with PUT /api/platform-user/change-password
INSERT INTO platform_users (firstName, email, username, password, userType, admin, emailVerified, setDefaultProfile,
        deleted, otpVerified, organizationKeyId, createdOn)
SELECT 'Administrator', 'admin@portal.example', 'admin', '$2a$10$yh91z2x6/sbZKXqyCKLIo.WluBG8amZC74TIWxomB5vguAVKRGjm2',
        'Dorvenex', 1, 1, 1, 0, 0, MIN(o.organizationKeyId), NOW()
FROM organizations o WHERE o.organizationName = 'Dorvenex' AND o.organizationType = 0
        AND NOT EXISTS (SELECT 1 FROM platform_users u WHERE u.email = 'admin@portal.example')
HAVING COUNT(*) > 0;

INSERT INTO platform_user_roles (pUserKeyId, pRoleKeyId)
SELECT u.pUserKeyId, MIN(r.pRoleKeyId)
FROM platform_users u JOIN platform_roles r ON r.org_id = u.organizationKeyId AND r.roleName = 'Dorvenex Admin'
WHERE u.email = 'admin@portal.example'
        AND NOT EXISTS (SELECT 1 FROM platform_user_roles x WHERE x.pUserKeyId = u.pUserKeyId)
GROUP BY u.pUserKeyId;

-- selling units that imported products name (as weight.json lists them)
INSERT INTO weight (name, unit)
SELECT v.name, v.unit FROM (SELECT 'Kilogram' AS name, 'kg' AS unit UNION ALL SELECT 'Gram', 'g'
        UNION ALL SELECT 'Litre', 'l' UNION ALL SELECT 'Millilitre', 'ml' UNION ALL SELECT 'Pieces', 'pcs') v
WHERE NOT EXISTS (SELECT 1 FROM weight w WHERE w.name = v.name OR w.unit = v.unit);

-- the currency that plans are priced in
INSERT INTO currency (currencyName, currencySymbol)
SELECT 'Indian Rupee', 'Rs' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM currency WHERE currencyName = 'Indian Rupee');

-- the lists that tickets, stores and notifications pick from
INSERT INTO support_category (category, modelCategory)
SELECT v.category, v.model FROM (SELECT 'Technical' AS category, 'Ticket' AS model UNION ALL SELECT 'Billing', 'Ticket'
        UNION ALL SELECT 'Grocery', 'Store' UNION ALL SELECT 'Pharmacy', 'Store'
        UNION ALL SELECT 'General', 'Notification' UNION ALL SELECT 'Offers', 'Notification') v
WHERE NOT EXISTS (SELECT 1 FROM support_category c WHERE c.category = v.category AND c.modelCategory = v.model);

INSERT INTO support_priority (priority)
SELECT v.priority FROM (SELECT 'Low' AS priority UNION ALL SELECT 'Medium' UNION ALL SELECT 'High') v
WHERE NOT EXISTS (SELECT 1 FROM support_priority p WHERE p.priority = v.priority);

INSERT INTO support_status (status)
SELECT v.status FROM (SELECT 'Open' AS status UNION ALL SELECT 'In Progress' UNION ALL SELECT 'Closed') v
WHERE NOT EXISTS (SELECT 1 FROM support_status s WHERE s.status = v.status);

INSERT INTO support_dorvenex_status (dorvenexStatus)
SELECT v.status FROM (SELECT 'Open' AS status UNION ALL SELECT 'Pending' UNION ALL SELECT 'In Progress'
        UNION ALL SELECT 'Closed') v
WHERE NOT EXISTS (SELECT 1 FROM support_dorvenex_status s WHERE s.dorvenexStatus = v.status);
