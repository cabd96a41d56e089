-- counters of the unique ids the code numbers from (customers, organizations, support tickets)
INSERT IGNORE INTO order_number (orderNo, nextOrderNumber) VALUES ('CHACUS', 1), ('CHAORG', 1), ('CPS', 1);
