/*
 * Keeps servlet sessions in Redis instead of the container. The filter wraps each request so that
 * getSession returns a RedisSession whose id comes from a configurable cookie. That session loads
 * its attributes once from a JSON string stored under prefix plus id, and records changes locally.
 * After the rest of the chain returns, the wrapper tells the session to delete, rewrite or only
 * re-expire that key. Settings and connection handles are static fields set by init and shared by
 * all requests; init creates exactly one of pool, cluster or sentinel. GsonSerializer turns the
 * attribute map into JSON that records each non-string value's class so it can be rebuilt on load.
 */
package com.lorlerel.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Protocol;

/**
 * 实现session创建、保存、刷新、删除，使用GsonSerializer序列化session属性后写入redis.
 * 写入redis的数据过程为Map->json->redis，读取redis为redis->json->Map
 * 支持单机版、哨兵版、集群版，根据hostAndPorts和sentinelMaster自动选择
 * {@code
 * <filter>
 *     <filter-name>RedisSessionFilter</filter-name>
 *     <filter-class>com.lorlerel.session.RedisSessionFilter</filter-class>
 * </filter>
 * <filter-mapping> 
 *     <filter-name>RedisSessionFilter</filter-name>
 *     <url-pattern>只过滤动态控制器请求，千万注意不要包含JS/CSS静态访问</url-pattern>
 * </filter-mapping>
 * }
 */
public class RedisSessionFilter implements Filter {
	
    private static Logger log = LoggerFactory.getLogger(RedisSessionFilter.class);

	/**
	 * Reserved JSON keys: the class name of a non-string attribute, and the wrapped value when
	 * that attribute does not serialize to a JSON object.
	 */
	static final String FULL_CLASS_NAME = "FULL_CLASS_NAME";
	static final String FULL_CLASS_VALUE = "FULL_CLASS_VALUE";
    /**
     * Map key under which the creation time is stored with the attributes; the constructor removes
     * it after loading, so it never shows as an attribute.
     */
    static final String SESSION_CREATE_TIME = "SESSION_CREATE_TIME";

	/**
	 * Static and shared by every filter instance and request, so a second init call overwrites
	 * these settings for all of them.
	 */
	static JedisPoolConfig poolConfig = new JedisPoolConfig();
	static GsonSerializer serializer = new GsonSerializer();

	/**
	 * Only one of pool, cluster and sentinel is non-null after init; all three are handed to
	 * JedisUtil on every Redis call.
	 */
	static JedisPool pool = null;
	static JedisCluster cluster = null;
	static String sessionCookieName, cookieDomain, cookieContextPath;
	/**
	 * Both values are in seconds; maxInactiveInterval is the Redis key lifetime applied on every
	 * save or refresh.
	 */
	static int cookieMaxAge, maxInactiveInterval;

	/**
	 * 可选，session在redis中的键前缀
	 */
	static String prefix = null;
	/**
	 * 可选，设置后hostAndPorts作为哨兵地址，使用sentinel模式
	 */
	static String sentinelMaster = null;
	static JedisSentinelPool sentinel = null;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
		// Each setting falls back to the default given as the second argument when the init
		// parameter is blank; numeric parameters that are not numbers make parseInt or parseLong
		// throw, so init fails.
		sessionCookieName = JedisUtil.firstNonBlank(filterConfig.getInitParameter("sessionCookieName"), "JSESSIONID");
		cookieDomain = JedisUtil.firstNonBlank(filterConfig.getInitParameter("cookieDomain"));
		cookieContextPath = JedisUtil.firstNonBlank(filterConfig.getInitParameter("cookieContextPath"), "/");
		cookieMaxAge = Integer.parseInt(JedisUtil.firstNonBlank(filterConfig.getInitParameter("cookieMaxAge"), "-1"));
		maxInactiveInterval = Integer.parseInt(JedisUtil.firstNonBlank(filterConfig.getInitParameter("maxInactiveInterval"), "1800"));
		prefix = JedisUtil.firstNonBlank(filterConfig.getInitParameter("prefix"));
		sentinelMaster = JedisUtil.firstNonBlank(filterConfig.getInitParameter("sentinelMaster"));

		poolConfig.setMaxTotal(Integer.parseInt(JedisUtil.firstNonBlank(filterConfig.getInitParameter("maxTotal"), "8")));
		poolConfig.setMaxIdle(Integer.parseInt(JedisUtil.firstNonBlank(filterConfig.getInitParameter("maxIdle"), "4")));
		poolConfig.setMinIdle(Integer.parseInt(JedisUtil.firstNonBlank(filterConfig.getInitParameter("minIdle"), "2")));
		// The init parameter read here is named lilo and is used to set the pool's lifo flag.
		poolConfig.setLifo(Boolean.parseBoolean(JedisUtil.firstNonBlank(filterConfig.getInitParameter("lilo"), "true")));
		poolConfig.setFairness(Boolean.parseBoolean(JedisUtil.firstNonBlank(filterConfig.getInitParameter("fairness"), "false")));
		poolConfig.setMaxWaitMillis(Long.parseLong(JedisUtil.firstNonBlank(filterConfig.getInitParameter("maxWaitMillis"), "2000")));
		poolConfig.setMinEvictableIdleTimeMillis(Long.parseLong(JedisUtil.firstNonBlank(filterConfig.getInitParameter("minEvictableIdleTimeMillis"), String.valueOf(JedisPoolConfig.DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS))));
		poolConfig.setSoftMinEvictableIdleTimeMillis(Long.parseLong(JedisUtil.firstNonBlank(filterConfig.getInitParameter("softMinEvictableIdleTimeMillis"), String.valueOf(JedisPoolConfig.DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS))));
		poolConfig.setNumTestsPerEvictionRun(Integer.parseInt(JedisUtil.firstNonBlank(filterConfig.getInitParameter("numTestsPerEvictionRun"), "3")));
		poolConfig.setEvictionPolicyClassName(JedisUtil.firstNonBlank(filterConfig.getInitParameter("evictionPolicyClassName"), "org.apache.commons.pool2.impl.DefaultEvictionPolicy"));
		poolConfig.setTestOnCreate(Boolean.parseBoolean(JedisUtil.firstNonBlank(filterConfig.getInitParameter("testOnCreate"), "false")));
		poolConfig.setTestOnBorrow(Boolean.parseBoolean(JedisUtil.firstNonBlank(filterConfig.getInitParameter("testOnBorrow"), "false")));
		poolConfig.setTestOnReturn(Boolean.parseBoolean(JedisUtil.firstNonBlank(filterConfig.getInitParameter("testOnReturn"), "false")));
		poolConfig.setTestWhileIdle(Boolean.parseBoolean(JedisUtil.firstNonBlank(filterConfig.getInitParameter("testWhileIdle"), "true")));
		poolConfig.setTimeBetweenEvictionRunsMillis(Long.parseLong(JedisUtil.firstNonBlank(filterConfig.getInitParameter("timeBetweenEvictionRunsMillis"), "-1")));
		poolConfig.setBlockWhenExhausted(Boolean.parseBoolean(JedisUtil.firstNonBlank(filterConfig.getInitParameter("blockWhenExhausted"), "true")));
		log.info("JedisPool maxTotal={}, maxIdle={}, minIdle={}, lifo={}", poolConfig.getMaxTotal(), poolConfig.getMaxIdle(), poolConfig.getMinIdle(), poolConfig.getLifo());
		
		int timeout = Integer.parseInt(JedisUtil.firstNonBlank(filterConfig.getInitParameter("timeout"), String.valueOf(Protocol.DEFAULT_TIMEOUT)));
		String password = filterConfig.getInitParameter("password");
		int database = Integer.parseInt(JedisUtil.firstNonBlank(filterConfig.getInitParameter("database"), String.valueOf(Protocol.DEFAULT_DATABASE)));
		Set<HostAndPort> nodes = JedisUtil.nodes(filterConfig.getInitParameter("hostAndPorts"));
		// Zero or one address in hostAndPorts selects a single-server pool, which is built from
		// the separate host and port parameters rather than from that address.
		if(nodes == null || nodes.size() <= 1) {
			String host = JedisUtil.firstNonBlank(filterConfig.getInitParameter("host"), "localhost");
			int port = Integer.parseInt(JedisUtil.firstNonBlank(filterConfig.getInitParameter("port"), String.valueOf(Protocol.DEFAULT_PORT)));
			pool = new JedisPool(poolConfig, host, port, timeout, password, database);
			log.warn("host={},port={},timeout={},database={},minIdle={},maxTotal={},lifo={}",host,port,timeout,database,poolConfig.getMinIdle(),poolConfig.getMaxTotal(),poolConfig.getLifo());
		} else if(JedisUtil.isBlank(sentinelMaster)) {
			cluster = new JedisCluster(nodes, poolConfig);
			log.info("JedisCluster {} nodes={}", nodes.size(), nodes);
		} else {
			// With sentinelMaster set, the same addresses are treated as sentinels that locate the
			// named master.
			Set<String> sentinels = JedisUtil.sentinels(nodes);
			log.info("JedisSentinel master={},timeout={},database={} {} sentinels={}", sentinelMaster, timeout, database, sentinels.size(), sentinels);
			sentinel = new JedisSentinelPool(sentinelMaster, sentinels, poolConfig, timeout, password, database);
		}
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
   		// A request this filter has already wrapped is passed on unchanged, so only the outer pass
   		// writes the session back and nothing is saved twice.
   		if(request instanceof RequestWrapper) {
			chain.doFilter(request, response);
		} else {
   			RequestWrapper requestWrapper = new RequestWrapper((HttpServletRequest) request, (HttpServletResponse) response);
			chain.doFilter(requestWrapper, response);
			// Runs only when the chain returns normally; if the chain throws, the session's
			// changes are not written and its expiry is not refreshed.
			requestWrapper.afterRequest();
		}
	}
    
    @Override
    public void destroy() {
    	JedisUtil.close(pool, sentinel, cluster);
    }
    
    /**
     * Per-request wrapper that replaces the container's session with a RedisSession and holds the
     * response so the session can set or expire its cookie.
     */
    public static class RequestWrapper extends HttpServletRequestWrapper {
    	
        final HttpServletResponse response;
        private RedisSession currentSession = null;

        public RequestWrapper(HttpServletRequest request, HttpServletResponse response) {
			super(request);
			this.response = response;
		}
        
        /**
         * Creates the session lazily and at most once per request; with create false and no
         * session yet it returns null, and no Redis call is made.
         */
        public synchronized HttpSession getSession(boolean create) {
            if (currentSession == null && create) {
            	currentSession = new RedisSession(this);
            }
            return this.currentSession;
        }

        public HttpSession getSession() {
            return getSession(true);
        }

        /**
         * session id取自sessionCookieName的cookie，而不是容器自己的session cookie
         */
        @Override
        public String getRequestedSessionId() {
        	Cookie[] cookies = getCookies();
        	if(cookies != null) {
        		for(Cookie cookie : cookies) {
        			// The name is matched ignoring case, and the first matching cookie wins.
        			if(sessionCookieName.equalsIgnoreCase(cookie.getName())) {
        				return cookie.getValue();
        			}
        		}
        	}
        	return null;
        }
        
        public void afterRequest() {
        	if(currentSession != null) {
        		currentSession.afterRequest();
        	}
        }
    }
	
	/**
	 * Reads merge three sources: newAttributes first, then deleteAttribute as a mask, then the
	 * loaded dbSession. Writes touch only the first two until afterRequest.
	 */
	public static class RedisSession implements HttpSession, Serializable {
		private static final long serialVersionUID = 1L;

        private final RequestWrapper requestWrapper;
        private final String id;

        private final long createdAt;
        private volatile long lastAccessedAt;
        private final Map<String, Object> newAttributes = new HashMap<String, Object>();
        /**
         * Names removed during this request; setAttribute and removeAttribute keep this set and
         * the keys of newAttributes disjoint.
         */
        private final Set<String> deleteAttribute = new HashSet<String>();
		/**
		 * Either a HashMap from the serializer or an immutable empty map; it is changed only by
		 * removing the creation time, which happens only when that key came from Redis.
		 */
		private final Map<String, Object> dbSession;

        private volatile boolean invalid;
        private volatile boolean dirty;

        public RedisSession(RequestWrapper request) {
            this.requestWrapper = request;
            String sessionId = request.getRequestedSessionId();
            // The requested id is reused only if its key still exists in Redis; an expired or
            // unknown id gets a fresh one and a new cookie.
            if(sessionId!=null && sessionId.length()>0 && sessionExists(sessionId)) {
            	this.id = sessionId;
            	log.debug("cookie {}={} found", sessionCookieName, id);
            } else {
            	// A random UUID with its four hyphens stripped, giving 32 hex characters.
            	this.id = UUID.randomUUID().toString().replace("-", "");
            	addCookie();
            }
            this.lastAccessedAt = System.currentTimeMillis();
            this.dbSession = loadDBSession();
            // The creation time is stored as a string and read back as a string, hence the
            // toString and parseLong; a session not yet in Redis uses the current time.
            this.createdAt = dbSession.containsKey(SESSION_CREATE_TIME) ? Long.parseLong(dbSession.remove(SESSION_CREATE_TIME).toString()) : lastAccessedAt;
        }

		private static boolean sessionExists(String sessionId) {
			final String sid = prefix+sessionId;
			try {
				Boolean exists = JedisUtil.exec(pool, sentinel, cluster, new JedisUtil.Callback<Boolean>() {
					@Override
					public Boolean execute(Jedis jedis) {
						return jedis.exists(sid);
					}
				});
				return Boolean.TRUE.equals(exists);
			} catch (Exception e) {
				log.debug(e.getMessage());
				return false;
			}
		}

		private void addCookie() {
            Cookie cookie = new Cookie(sessionCookieName, id);
            cookie.setPath(cookieContextPath);
            if(cookieDomain != null && cookieDomain.length()>0) {
            	cookie.setDomain(cookieDomain);
            }
            cookie.setMaxAge(cookieMaxAge);
            // The cookie is secure only when this request arrived over a secure channel, and it is
            // always HttpOnly.
            cookie.setSecure(requestWrapper.isSecure());
            cookie.setHttpOnly(true);
            requestWrapper.response.addCookie(cookie);
            log.debug("cookie {}={} create", sessionCookieName, id);
        }

        @SuppressWarnings("unchecked")
		private Map<String, Object> loadDBSession() {
        	try {
				final String sid = prefix+id;
				String session = JedisUtil.exec(pool, sentinel, cluster, new JedisUtil.Callback<String>() {
					@Override
					public String execute(Jedis jedis) {
						return jedis.get(sid);
					}
				});
				if(session!=null && session.length()>0) {
					Map<String, Object> map = serializer.deserialize(session);
					log.debug("{} reload", sid);
					return map;
				} else {
		        	log.debug("{} create", sid);
		        }
			} catch (Exception e) {
				log.debug(e.getMessage());
				deleteSession();
			}
            return Collections.emptyMap();
        }

        public void afterRequest() {
        	// invalidate sets both flags, so invalid must be tested first; otherwise the session
        	// would be saved instead of deleted.
        	if(invalid) {
        		deleteSession();
        		deleteCookie();
        	} else if(dirty) {
            	saveSession();
            } else {
            	// Untouched sessions only get their lifetime reset; if the key does not exist,
            	// expire returns 0 and refresh is logged as false.
            	refreshExpireTime();
            }
		}
        
		private void deleteSession() {
        	final String sid = prefix+id;
			Boolean delete = JedisUtil.exec(pool, sentinel, cluster, new JedisUtil.Callback<Boolean>() {
				@Override
				public Boolean execute(Jedis jedis) {
					// del returns the number of keys removed, so true means the key existed.
					return jedis.del(sid) == 1;
				}
			});
        	log.debug("{} delete={}", sid, delete);
        }

        private void deleteCookie() {
        	boolean remove = false;
        	// The incoming cookie is resent with max age 0 to expire it; if the request carried no
        	// session cookie, no cookie is sent.
        	Cookie[] cookies = requestWrapper.getCookies();
        	if(cookies != null) {
				for(Cookie cookie : cookies) {
	            	if(sessionCookieName.equalsIgnoreCase(cookie.getName())) {
	            		cookie.setMaxAge(0);
	            		requestWrapper.response.addCookie(cookie);
	            		remove = true;
	            		break;
	            	}
	            }
        	}
        	log.debug("cookie {}={}, remove={}", sessionCookieName, id, remove);
		}

		/**
		 * Builds the full attribute set as loaded values, overlaid by new values, minus deletions.
		 * Example: dbSession {a=1,b=2}, newAttributes {b=3}, deleteAttribute {a} gives {b=3}.
		 */
		private void saveSession() {
            final Map<String, Object> snap = new HashMap<String, Object>();
            snap.putAll(dbSession);
            snap.putAll(newAttributes);
            for (String name : deleteAttribute) {
                snap.remove(name);
            }
            final String sid = prefix+id;
			Boolean save = JedisUtil.exec(pool, sentinel, cluster, new JedisUtil.Callback<Boolean>() {
				@Override
				public Boolean execute(Jedis jedis) {
					// A session left with no attributes deletes its key instead of storing an
					// empty map, so no creation time is written for it.
					if(snap.isEmpty()) {
						jedis.del(sid);
						return true;
					}
					snap.put(SESSION_CREATE_TIME, String.valueOf(createdAt));
					String value = serializer.serialize(snap);
					// setex writes the value and sets its lifetime in one command; the result is
					// true only when Redis replies OK.
					return "OK".equals(jedis.setex(sid, maxInactiveInterval, value));
				}
			});
            log.debug("{} save={}", sid, save);
        }

        private void refreshExpireTime() {
        	final String sid = prefix+id;
			Boolean refresh = JedisUtil.exec(pool, sentinel, cluster, new JedisUtil.Callback<Boolean>() {
				@Override
				public Boolean execute(Jedis jedis) {
					return jedis.expire(sid, maxInactiveInterval) == 1;
				}
			});
        	log.debug("{} refresh={}", sid, refresh);
		}

		@Override
		public long getCreationTime() {
			return createdAt;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public long getLastAccessedTime() {
			return lastAccessedAt;
		}

		@Override
		public ServletContext getServletContext() {
			return requestWrapper.getServletContext();
		}

		@Override
		public void setMaxInactiveInterval(int interval) {
			//nothing to do for fixed in filter
		}

		@Override
		public int getMaxInactiveInterval() {
			return maxInactiveInterval;
		}

		@Override
		public Object getAttribute(String name) {
			// A name set during this request wins over both a deletion and the loaded value.
			if (newAttributes.containsKey(name)) {
				return newAttributes.get(name);
			}
			if (deleteAttribute.contains(name)) {
				return null;
			}
			return dbSession.get(name);
		}

		@Override
		public Enumeration<String> getAttributeNames() {
			Set<String> names = new HashSet<String>(dbSession.keySet());
			names.addAll(newAttributes.keySet());
			names.removeAll(deleteAttribute);
			return Collections.enumeration(names);
		}

		@Override
		public void setAttribute(String name, Object value) {
			// A null value is treated like removeAttribute, so the name stays hidden even when
			// dbSession still has it.
			if(value != null) {
				newAttributes.put(name, value);
				deleteAttribute.remove(name);
			} else {
				deleteAttribute.add(name);
				newAttributes.remove(name);
			}
            dirty = true;
		}

		@Override
		public void removeAttribute(String name) {
            deleteAttribute.add(name);
            newAttributes.remove(name);
            dirty = true;
		}

		@Override
		public void invalidate() {
			invalid = true;
			dirty = true;
		}

		@Override
		public boolean isNew() {
			// Every session reports itself as new, whether it was loaded from Redis or not.
			return true;
		}
		
		@Deprecated
		@Override
		public HttpSessionContext getSessionContext() {
			return null;
		}
		@Deprecated
		@Override
		public Object getValue(String name) {
			return null;
		}
		@Deprecated
		@Override
		public String[] getValueNames() {
			return null;
		}
		@Deprecated
		@Override
		public void putValue(String name, Object value) {
			
		}
		@Deprecated
		@Override
		public void removeValue(String name) {
			
		}

	}

    /**
     * Converts the attribute map to and from JSON through MapSerializer, registered for the
     * HashMap type so that both methods go through it.
     */
    public static class GsonSerializer {

    	private final Gson gson;
		private final Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType(); 

    	public GsonSerializer() {
    		gson = new GsonBuilder().registerTypeAdapter(mapType, new MapSerializer()).create();
    	}

    	public String serialize(Map<String, Object> map) {
    		return gson.toJson(map, mapType);
    	}

    	@SuppressWarnings("unchecked")
		public Map<String, Object> deserialize(String str) {
    		return gson.fromJson(str, mapType);
    	}
    	/**
    	 * 自定义HashMap的序列化和反序列化规则，字符串以外的属性值记录类名（非对象的值放在FULL_CLASS_VALUE中），反序列化时据此还原对象
    	 */
    	static class MapSerializer implements JsonSerializer<HashMap<String, Object>>, JsonDeserializer<HashMap<String, Object>> {
    		
    		/**
    		 * A plain Gson without the custom adapter, used to rebuild each value from its
    		 * recorded class.
    		 */
    		private Gson gson = new Gson();

    		@Override
    		public HashMap<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    				throws JsonParseException {
    			HashMap<String, Object> map = new HashMap<String, Object>();
				for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
					Object value = entry.getValue();
					// Primitives come back as strings, since serialize writes only String values
					// as bare JSON and records a class name for everything else.
					if (value instanceof JsonPrimitive) {
						map.put(entry.getKey(), ((JsonPrimitive) value).getAsString());
					} else {
						JsonObject obj = (JsonObject) value;
						try {
							// The class name is removed before the value is rebuilt, so it does
							// not show up as a field. If the class cannot be loaded, the remaining
							// JsonObject is stored as the attribute value.
							String fullClassName = obj.remove(FULL_CLASS_NAME).getAsString();
							// Wrapped values are read from FULL_CLASS_VALUE. Example:
							// {"FULL_CLASS_VALUE":5,"FULL_CLASS_NAME":"java.lang.Integer"} becomes
							// Integer 5.
							value = gson.fromJson(obj.has(FULL_CLASS_VALUE) ? obj.get(FULL_CLASS_VALUE) : obj, (Type) Class.forName(fullClassName));
						} catch (ClassNotFoundException e) {
							log.debug(e.getMessage());
						}
						map.put(entry.getKey(), value);
					}
				}
    			return map;
    		}
    		
    		@Override
    		public JsonElement serialize(HashMap<String, Object> src, Type typeOfSrc, JsonSerializationContext context) {
    	        JsonObject json = new JsonObject();
    	        for (String key : src.keySet()) {
    	        	Object value = src.get(key);
    	        	// Null keys and null values are skipped, so they never reach Redis.
    	        	if(value == null || key == null) {
    	        		continue;
    	        	}
    	            JsonElement element = context.serialize(value);
    	            if(value instanceof String) {
    	            	json.add(key, element);
    	            } else {
    	    	        JsonObject obj;
    	    	        // Objects get the class name added alongside their own fields. Numbers,
    	    	        // booleans and arrays are wrapped first, so every non-string entry is a
    	    	        // JSON object.
    	    	        if(element instanceof JsonObject) {
    	    	        	obj = (JsonObject) element;
    	    	        } else {
    	    	        	obj = new JsonObject();
    	    	        	obj.add(FULL_CLASS_VALUE, element);
    	    	        }
    	            	obj.addProperty(FULL_CLASS_NAME, value.getClass().getName());
        	            json.add(key, obj);
    	            }
    	        }
    			return json;
    		}

    	}
    	
    }

}
