create table if not exists route_setting (route_host varchar, route_ip varchar, route_port integer);
create table if not exists route_tran (route_tran_id varchar);
