create table if not exists standardapplications (customerid int, portprotocol int, name text);
create table if not exists customersettings (key text, value text);
create table if not exists whitelist (id serial primary key, deviceip numeric default 0, ip numeric, mask numeric);
create table if not exists blacklist (ip numeric primary key, name text);
create table if not exists events (id serial primary key, customerid int, time bigint, type int, device numeric,
	srcadd numeric, dstadd numeric, srcport int, dstport int, proto int, description text);
create table if not exists flows (id bigserial primary key, customerid int, device numeric, now bigint, starttime bigint,
	duration bigint, srcadd numeric, dstadd numeric, srcport int, dstport int, proto int, bytes bigint, packets bigint,
	bytes_reverse bigint, packets_reverse bigint, inif int, outif int, nexthop numeric, srcas int, dstas int,
	macsrc bigint, macdst bigint, appid int, fwevent int, fwextcode int, username text, domain text, url text,
	posture int, sessionid text, reversesessionid text, spare int, meta text);
create table if not exists fwnames (kind text, name text, id int);
create table if not exists awsconnections (connectiontype text, name text, api_key text, api_secret text, api_region text,
	ignore_unknown bigint, vip_start bigint, last_virtual_ip bigint, created bigint, userid text);
create table if not exists aws_s3_bucket_config (fk_config_id text, bucket_name text, bucket_region text,
	collect text, delete_logs_after text);
create table if not exists aws_devices (connection_name text, interface_id text, instance_id text, ip text, sysobjectid text);
create table if not exists aws_bucket_statistics (bucket_name text, start_date bigint, query_download_time bigint,
	files_downloaded bigint, total_file_size bigint, lines bigint, flows bigint);
create table if not exists cloudinstancetoip (instanceid text primary key, ip numeric);
create table if not exists azureaccounts (id text primary key, settings text);
create table if not exists azurecontainers (account text, storageaccountid int, key int, id text, name text, region text,
	storageaccount text, docollection boolean default true, ignoreunknowns boolean default false,
	blobsettings text default '{"resourceGroups":{}}');
