#!/usr/bin/env bash
# 在本机回环地址上启动测试和示例用的redis（不持久化），已在应答的不再启动：
# 单机版 6379；哨兵版 主节点 6380 + 哨兵 26379、26380（master名 mymaster）；集群版 7000-7002 三个主节点
set -e
command -v redis-server >/dev/null || { apt-get update && apt-get install -y redis-server; }
dir=${REDIS_DIR:-/tmp/redis-session-filter}
mkdir -p "$dir"

up() { redis-cli -p "$1" ping >/dev/null 2>&1; }
start() { # port [配置文件] [redis-server参数...]
	local port=$1 conf=$2; shift 2
	up "$port" || redis-server $conf --port "$port" --bind 127.0.0.1 --save '' --appendonly no \
		--daemonize yes --dir "$dir" --logfile "$dir/$port.log" "$@"
}

start 6379 ""
start 6380 ""
for port in 26379 26380; do
	if ! up $port; then
		printf 'port %s\nsentinel monitor mymaster 127.0.0.1 6380 1\n' $port > "$dir/sentinel-$port.conf"
		start $port "$dir/sentinel-$port.conf" --sentinel
	fi
done
for port in 7000 7001 7002; do
	start $port "" --cluster-enabled yes --cluster-config-file "nodes-$port.conf"
done
ok() { redis-cli -p 7000 cluster info 2>/dev/null | grep -q cluster_state:ok; }
# 节点配置已有集群（再次启动）时只等待集群恢复，否则创建
redis-cli -p 7000 cluster info | grep -q 'cluster_known_nodes:1\s' && redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-yes >/dev/null
for i in $(seq 60); do
	ok && up 6379 && up 6380 && up 26379 && up 26380 && exit 0
	sleep 1
done
echo "redis servers not ready" >&2
exit 1
