package org.torbelor.core.data.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The default {@link ClassFieldMapper}: tells the {@link PersistenceManager} which fields of a class
 * are stored and how, using the type mapping of the current {@link DatabaseConnection}.
 * <p>
 * <b>Which fields are stored.</b> The fields declared by the class and by all its superclasses,
 * superclass fields first, each class in declaration order, except
 * <ul>
 * <li>static, transient and synthetic fields (e.g. <code>this$0</code> of inner classes),</li>
 * <li>fields annotated <code>@PersistenceProperty(follow=false)</code>,</li>
 * <li>fields of JDK classes (e.g. of {@link Thread} or {@link Enum}) and of classes in named modules
 * that do not open their package to this class: they cannot be made accessible,</li>
 * <li>fields whose name is no valid column name (letters, digits and underscores, at most 61
 * characters so that <code>a_</code>/<code>cn_</code> plus the name fits 64 characters),</li>
 * <li>a field whose name equals, ignoring case, the name of a field of a subclass (the subclass
 * field is stored; column names are not case-sensitive),</li>
 * <li>fields whose type can never be stored or recovered: primitive types without SQL type in the
 * mapping (<code>char</code>, <code>byte</code>), arrays other than those in the mapping
 * (<code>byte[]</code>), enums, the self-storing PersistentList and PersistentMap, JDK collections
 * and maps, and concrete JDK classes without SQL type in the mapping (e.g. <code>java.util.Date</code>,
 * <code>java.net.URI</code>), whose state is out of reach of reflection.</li>
 * </ul>
 * Skipped fields other than static, transient, synthetic and <code>follow=false</code> ones are
 * reported once as a warning. Final instance fields are stored and recovered.
 * <p>
 * <b>How they are stored.</b> A field whose declared type has an entry in the connection's type
 * mapping (key {@link Class#getName()}) is a value field: its value goes into column
 * <code>a_&lt;name&gt;</code> of that SQL type, or of type <code>"LongString"</code> for
 * <code>String</code> fields annotated <code>@PersistenceProperty(isLongString=true)</code>. Any
 * other stored field is a reference: the referenced object is stored in the table of its own class,
 * <code>a_&lt;name&gt;</code> holds its identifier and <code>cn_&lt;name&gt;</code> its class name.
 * The identifier column takes the SQL type of the unique field of the declared type, else of the
 * declared type's {@link RecoveryProperty#implementationKey()}, else {@link #getDefaultType()}: the
 * same rule PersistenceManager applies to the item column of lists. The table layout depends on the
 * class and the type mapping only, never on an instance.
 * <p>
 * <b>Recovery.</b> The unique field is the field annotated
 * <code>@PersistenceProperty(isUnique=true)</code> among the stored fields, the subclass's first.
 * The recovery constructor is the constructor of the class itself annotated
 * {@link RecoveryConstructor}; its parameter names are field names, inherited ones included.
 * {@link RecoveryProperty} is looked up on the class, its superclasses and then its interfaces.
 * <p>
 * All returned {@link Field} and {@link Constructor} objects are already accessible. Results are
 * cached per class; the type-dependent part is dropped when another connection is set. The class is
 * thread-safe.
 */
public class DefaultClassFieldMapper implements ClassFieldMapper {

	private static final Logger logger = Logger.getLogger(DefaultClassFieldMapper.class.getName());

	/**
	 * Longest field name whose columns <code>a_&lt;name&gt;</code> and <code>cn_&lt;name&gt;</code>
	 * still fit the 64 characters MySQL allows.
	 */
	public static final int MAX_FIELD_NAME_LENGTH = 61;

	/**
	 * Framework containers that keep their elements in tables of their own and must not be stored
	 * as references of their owners (the owner is their host, so following them would loop).
	 */
	private static final Set<String> SELF_STORING = Set.of("org.torbelor.core.data.PersistentList", "org.torbelor.core.data.PersistentMap");

	/**
	 * Type mapping used while no connection is set: the one of the JavaDB connections.
	 */
	private static final Map<String, String> FALLBACK_TYPES = Collections.unmodifiableMap(new JavaDBEmbeddedConnection().getTypeMapping());

	/**
	 * Reflection results of one class; they do not depend on the connection.
	 */
	private static final class ClassInfo {
		/** fields that may be stored, superclass fields first, all accessible */
		final List<Field> candidates;
		final Field uniqueField;
		final Constructor<?> constructor;
		final RecoveryProperty recoveryProperty;

		ClassInfo(List<Field> candidates, Field uniqueField, Constructor<?> constructor, RecoveryProperty recoveryProperty) {
			this.candidates = candidates;
			this.uniqueField = uniqueField;
			this.constructor = constructor;
			this.recoveryProperty = recoveryProperty;
		}
	}

	/**
	 * Storage layout of one class for one type mapping.
	 */
	private static final class Layout {
		final Map<String, String> types;
		final Map<String, String> sqlFieldMap;
		final Map<Field, Boolean> distributionMap;
		final List<Field> relevantFields;

		Layout(Map<String, String> types, Map<String, String> sqlFieldMap, Map<Field, Boolean> distributionMap, List<Field> relevantFields) {
			this.types = types;
			this.sqlFieldMap = sqlFieldMap;
			this.distributionMap = distributionMap;
			this.relevantFields = relevantFields;
		}
	}

	/**
	 * Answer for a null class: no fields, no unique field, no constructor, no RecoveryProperty.
	 */
	private static final ClassInfo NO_INFO = new ClassInfo(Collections.<Field>emptyList(), null, null, null);

	private volatile DatabaseConnection dbc = null;
	private volatile Map<String, String> typeMap = FALLBACK_TYPES;
	private final Map<Class<?>, ClassInfo> infos = new ConcurrentHashMap<Class<?>, ClassInfo>();
	private final Map<Class<?>, Layout> layouts = new ConcurrentHashMap<Class<?>, Layout>();
	private final Set<String> warned = ConcurrentHashMap.newKeySet();

	public DefaultClassFieldMapper() {
		super();
	}

	/**
	 * Takes a copy of the connection's type mapping; <code>null</code> (or a connection without
	 * mapping) falls back to the JavaDB types. Drops the layouts computed for the previous mapping.
	 * 
	 * @see org.torbelor.core.data.database.ClassFieldMapper#setDataseConnection(org.torbelor.core.data.database.DatabaseConnection)
	 */
	public void setDataseConnection(DatabaseConnection dbc) {
		Map<String, String> m = dbc == null ? null : dbc.getTypeMapping();
		this.dbc = dbc;
		// A new map on every call, even for an equal mapping; layout() tells stale layouts by this
		// identity, so a layout stored by a concurrent computation for the old mapping after
		// clear() is still recomputed.
		this.typeMap = ( m == null || m.isEmpty() ) ? FALLBACK_TYPES : Collections.unmodifiableMap(new HashMap<String, String>(m));
		layouts.clear();
	}

	/**
	 * Returns the connection last set, or <code>null</code>.
	 * 
	 * @return the database connection
	 */
	public DatabaseConnection getDatabaseConnection() {
		return dbc;
	}

	/**
	 * Returns the SQL type of every stored field by field name ({@link Field#getName()}), in the
	 * order of {@link #getDistributionMap(Class, Object)}. Empty for basic types, JDK classes and
	 * interfaces.
	 * 
	 * @param c the class
	 * @param db not used: the layout depends on the class only
	 * @return an unmodifiable map of field names and SQL types
	 * @see org.torbelor.core.data.database.ClassFieldMapper#getSQLFieldMap(java.lang.Class, java.lang.Object)
	 */
	public Map<String, String> getSQLFieldMap(Class c, Object db) {
		return layout(c).sqlFieldMap;
	}

	/**
	 * Returns every stored field: <code>true</code> for value fields, <code>false</code> for
	 * references. The fields are accessible.
	 * 
	 * @param c the class
	 * @param db not used: the layout depends on the class only
	 * @return an unmodifiable map, superclass fields first
	 * @see org.torbelor.core.data.database.ClassFieldMapper#getDistributionMap(java.lang.Class, java.lang.Object)
	 */
	public Map<Field, Boolean> getDistributionMap(Class c, Object db) {
		return layout(c).distributionMap;
	}

	/**
	 * Returns the fields assigned on recovery: the stored fields, inherited ones included, in the
	 * order of {@link #getDistributionMap(Class, Object)}. The fields are accessible.
	 * 
	 * @see org.torbelor.core.data.database.ClassFieldMapper#getRelevantFields(java.lang.Class)
	 */
	public List<Field> getRelevantFields(Class c) {
		return layout(c).relevantFields;
	}

	/**
	 * Returns the SQL type the connection maps to <code>c.getName()</code>, or <code>null</code>.
	 * 
	 * @see org.torbelor.core.data.database.ClassFieldMapper#isBasicType(java.lang.Class)
	 */
	public String isBasicType(Class c) {
		if (c == null) return null;
		return typeMap.get(c.getName());
	}

	/**
	 * Returns the stored field annotated <code>@PersistenceProperty(isUnique=true)</code>, looking at
	 * the class first and then at its superclasses, or <code>null</code>. Never fails, whatever the
	 * class: JDK classes, interfaces, primitive and array types have none.
	 * 
	 * @see org.torbelor.core.data.database.ClassFieldMapper#getUniqueField(java.lang.Class)
	 */
	public Field getUniqueField(Class c) {
		return info(c).uniqueField;
	}

	/**
	 * Returns the SQL type of the connection for <code>int</code>; used for generated ids, list
	 * positions and the item column of lists of classes without unique field.
	 * 
	 * @see org.torbelor.core.data.database.ClassFieldMapper#getDefaultType()
	 */
	public String getDefaultType() {
		return defaultType(typeMap);
	}

	/**
	 * Returns the SQL type of the connection for <code>String</code>, wide enough for a fully
	 * qualified class name.
	 * 
	 * @see org.torbelor.core.data.database.ClassFieldMapper#getClassNameFieldType()
	 */
	public String getClassNameFieldType() {
		String rt = typeMap.get(String.class.getName());
		return rt == null ? "varchar(255)" : rt;
	}

	/**
	 * Returns the parameter names of the {@link RecoveryConstructor} of c (field names, matched
	 * ignoring case), or an empty array if c has none.
	 * 
	 * @see org.torbelor.core.data.database.ClassFieldMapper#getConstructionParameters(java.lang.Class)
	 */
	public String[] getConstructionParameters(Class c) {
		Constructor<?> ctor = info(c).constructor;
		if (ctor == null) return new String[0];
		return ctor.getAnnotation(RecoveryConstructor.class).parameters().clone();
	}

	/**
	 * Returns {@link RecoveryProperty#implementationKey()} of the class, a superclass or an interface,
	 * or <code>null</code> if none is annotated.
	 * 
	 * @see org.torbelor.core.data.database.ClassFieldMapper#getImplementationKey(java.lang.Class)
	 */
	public Class getImplementationKey(Class context) {
		RecoveryProperty rp = info(context).recoveryProperty;
		return rp == null ? null : rp.implementationKey();
	}

	/**
	 * Returns <code>autoAssign</code> of the unique field's {@link PersistenceProperty}, or
	 * <code>false</code> if there is no unique field.
	 * 
	 * @see org.torbelor.core.data.database.ClassFieldMapper#isKeyAutoAssigned(java.lang.Class)
	 */
	public boolean isKeyAutoAssigned(Class forEntity) {
		Field uf = getUniqueField(forEntity);
		if (uf == null) return false;
		PersistenceProperty pp = uf.getAnnotation(PersistenceProperty.class);
		return pp != null && pp.autoAssign();
	}

	/**
	 * Returns {@link RecoveryProperty#initialize()} of the class, a superclass or an interface, or
	 * <code>true</code> if none is annotated: whether the persistence manager assigns the relevant
	 * fields on recovery.
	 * 
	 * @see org.torbelor.core.data.database.ClassFieldMapper#initializeClass(java.lang.Class)
	 */
	public boolean initializeClass(Class c) {
		RecoveryProperty rp = info(c).recoveryProperty;
		return rp == null || rp.initialize();
	}

	/**
	 * Returns the accessible constructor of c annotated {@link RecoveryConstructor}, or
	 * <code>null</code> (the zero-argument constructor is used then). Constructors of superclasses
	 * do not count.
	 * 
	 * @see org.torbelor.core.data.database.ClassFieldMapper#getConstructor(java.lang.Class)
	 */
	public Constructor getConstructor(Class c) {
		return info(c).constructor;
	}

	// ///////////////////////////////////////////////////////
	// reflection
	// ///////////////////////////////////////////////////////

	private ClassInfo info(Class<?> c) {
		if (c == null) return NO_INFO;
		ClassInfo rt = infos.get(c);
		if (rt == null) {
			rt = inspect(c);
			// Two threads may inspect the same class at once; the first result stored wins and is
			// returned to both, and warnOnce keeps warnings from being logged twice.
			ClassInfo old = infos.putIfAbsent(c, rt);
			if (old != null) rt = old;
		}
		return rt;
	}

	/**
	 * Whether the fields of k may be read by reflection: not a JDK class, and either in no named
	 * module or in one that opens k's package to this class.
	 */
	private static boolean isOpenToMapper(Class<?> k) {
		if (k.isPrimitive() || k.isArray()) return false;
		ClassLoader l = k.getClassLoader();
		// A null loader is the bootstrap loader; together with the platform loader this rules out
		// JDK classes.
		if (l == null || l == ClassLoader.getPlatformClassLoader()) return false;
		Module m = k.getModule();
		// Classes in the unnamed module are always readable by reflection.
		return !m.isNamed() || m.isOpen(k.getPackageName(), DefaultClassFieldMapper.class.getModule());
	}

	private static boolean isValidColumnName(String name) {
		if (name.length() < 1 || name.length() > MAX_FIELD_NAME_LENGTH) return false;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
			if (ch != '_' && !Character.isLetterOrDigit(ch)) return false;
		}
		return true;
	}

	private ClassInfo inspect(Class<?> c) {
		// superclass chain, subclass first
		List<Class<?>> chain = new ArrayList<Class<?>>();
		// Subclass first, so the names set below gives a clashing name to the subclass field;
		// classes not open are skipped, but their superclasses are still walked.
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			if (isOpenToMapper(k)) chain.add(k);
		}

		Set<String> names = new HashSet<String>();
		List<List<Field>> perClass = new ArrayList<List<Field>>();
		Field uf = null;
		for (Class<?> k : chain) {
			List<Field> own = new ArrayList<Field>();
			for (Field f : k.getDeclaredFields()) {
				int mod = f.getModifiers();
				PersistenceProperty pp = f.getAnnotation(PersistenceProperty.class);
				boolean unique = pp != null && pp.isUnique();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || ( pp != null && !pp.follow() )) {
					// The unique mark of a skipped field is ignored; the search for the unique
					// field goes on.
					if (unique) warn(f, "is marked unique but is static, transient or not followed; it is not used as unique field");
					continue;
				}
				if (!isValidColumnName(f.getName())) {
					warn(f, "is not stored: its name is no valid column name");
					continue;
				}
				// Locale.ROOT keeps lower-casing independent of the default locale, so "ID" and
				// "id" clash on every machine. The name is reserved before the accessibility
				// check, so a field that cannot be made accessible still hides a superclass field
				// of the same name.
				if (!names.add(f.getName().toLowerCase(Locale.ROOT))) {
					warn(f, "is not stored: a field of a subclass has the same name");
					continue;
				}
				if (!f.trySetAccessible()) {
					warn(f, "is not stored: it cannot be made accessible");
					continue;
				}
				own.add(f);
				// Classes are visited subclass first, so the first unique field found is the
				// subclass's.
				if (unique) {
					if (uf == null) uf = f;
					else warn(f, "is marked unique, but " + uf.getDeclaringClass().getName() + "." + uf.getName() + " is the unique field of " + c.getName());
				}
			}
			perClass.add(own);
		}
		// perClass was filled subclass first; reversing it puts superclass fields first, each
		// class in declaration order.
		Collections.reverse(perClass);
		List<Field> candidates = new ArrayList<Field>();
		for (List<Field> own : perClass)
			candidates.addAll(own);

		return new ClassInfo(Collections.unmodifiableList(candidates), uf, findRecoveryConstructor(c), findRecoveryProperty(c));
	}

	private Constructor<?> findRecoveryConstructor(Class<?> c) {
		if (c.isPrimitive() || c.isArray() || c.isInterface()) return null;
		List<Constructor<?>> found = new ArrayList<Constructor<?>>();
		for (Constructor<?> ctor : c.getDeclaredConstructors()) {
			if (ctor.isAnnotationPresent(RecoveryConstructor.class)) found.add(ctor);
		}
		if (found.isEmpty()) return null;
		// the same choice in every run, whatever order reflection reports
		found.sort(Comparator.comparingInt((Constructor<?> k) -> k.getParameterCount()).thenComparing(Constructor::toGenericString));
		if (found.size() > 1) warnOnce(c.getName() + "#ctor", c.getName() + " has " + found.size() + " recovery constructors; " + found.get(0).toGenericString() + " is used");
		Constructor<?> rt = found.get(0);
		if (isOpenToMapper(c)) rt.trySetAccessible();
		return rt;
	}

	private static RecoveryProperty findRecoveryProperty(Class<?> c) {
		if (c.isPrimitive() || c.isArray()) return null;
		// Any annotated superclass wins over every interface, however near.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			RecoveryProperty rp = k.getAnnotation(RecoveryProperty.class);
			if (rp != null) return rp;
		}
		// then the interfaces, nearest first
		Deque<Class<?>> queue = new ArrayDeque<Class<?>>();
		Set<Class<?>> seen = new HashSet<Class<?>>();
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			Collections.addAll(queue, k.getInterfaces());
		while (!queue.isEmpty()) {
			Class<?> i = queue.removeFirst();
			// An interface reachable along several paths is looked at once; the queue gives
			// breadth-first order, nearest first.
			if (!seen.add(i)) continue;
			RecoveryProperty rp = i.getAnnotation(RecoveryProperty.class);
			if (rp != null) return rp;
			Collections.addAll(queue, i.getInterfaces());
		}
		return null;
	}

	// ///////////////////////////////////////////////////////
	// layout
	// ///////////////////////////////////////////////////////

	private Layout layout(Class<?> c) {
		// The volatile mapping is read once, so the layout computed and the types it is tagged
		// with belong to the same mapping.
		Map<String, String> types = typeMap;
		Layout rt = c == null ? null : layouts.get(c);
		// a layout computed for an older type mapping is computed again
		if (rt == null || rt.types != types) {
			rt = computeLayout(c, types);
			// Layouts for null are not cached; computeLayout returns an empty one.
			if (c != null) layouts.put(c, rt);
		}
		return rt;
	}

	private Layout computeLayout(Class<?> c, Map<String, String> types) {
		Map<String, String> sql = new LinkedHashMap<String, String>();
		Map<Field, Boolean> dist = new LinkedHashMap<Field, Boolean>();
		List<Field> relevant = new ArrayList<Field>();
		// A class with an SQL type of its own is a basic type and gets an empty layout.
		if (c != null && types.get(c.getName()) == null) {
			for (Field f : info(c).candidates) {
				Class<?> t = f.getType();
				String type = types.get(t.getName());
				if (type != null) {
					PersistenceProperty pp = f.getAnnotation(PersistenceProperty.class);
					// Without a "LongString" entry in the mapping the field keeps String's type.
					if (t == String.class && pp != null && pp.isLongString() && types.get("LongString") != null)
						type = types.get("LongString");
					sql.put(f.getName(), type);
					dist.put(f, Boolean.TRUE);
					relevant.add(f);
					continue;
				}
				String reason = unstorableReason(t);
				if (reason != null) {
					warn(f, "is not stored: " + reason);
					continue;
				}
				// May inspect the referenced type t, which fills the info cache for t as well.
				sql.put(f.getName(), identifierType(t, types));
				dist.put(f, Boolean.FALSE);
				relevant.add(f);
			}
		}
		return new Layout(types, Collections.unmodifiableMap(sql), Collections.unmodifiableMap(dist), Collections.unmodifiableList(relevant));
	}

	/**
	 * Why fields of declared type t (without SQL type in the mapping) cannot be references, or
	 * <code>null</code> if they can.
	 */
	private static String unstorableReason(Class<?> t) {
		if (t.isPrimitive()) return "the connection has no SQL type for " + t.getName();
		if (t.isArray()) return "arrays cannot be stored, use a PersistentList";
		if (t.isEnum()) return "enum constants cannot be recovered";
		// Compared by name along the superclass chain, so subclasses of PersistentList and
		// PersistentMap are excluded too.
		for (Class<?> k = t; k != null; k = k.getSuperclass()) {
			if (SELF_STORING.contains(k.getName())) return k.getSimpleName() + " stores its elements itself";
		}
		if (!isOpenToMapper(t)) {
			if (Collection.class.isAssignableFrom(t) || Map.class.isAssignableFrom(t)) return "collections and maps cannot be stored, use a PersistentList or PersistentMap";
			// Object, interfaces and abstract classes may hold storable objects
			if (t != Object.class && !t.isInterface() && !Modifier.isAbstract(t.getModifiers()))
				return "the connection has no SQL type for " + t.getName() + " and its state cannot be read";
		}
		return null;
	}

	/**
	 * SQL type of the identifier of objects of declared type t: the type of t's unique field, else of
	 * t's implementation key, else the default type.
	 */
	private String identifierType(Class<?> t, Map<String, String> types) {
		Field uf = getUniqueField(t);
		if (uf != null) {
			String rt = types.get(uf.getType().getName());
			if (rt != null) return rt;
		}
		Class<?> ik = getImplementationKey(t);
		if (ik != null) {
			String rt = types.get(ik.getName());
			if (rt != null) return rt;
		}
		return defaultType(types);
	}

	private static String defaultType(Map<String, String> types) {
		// Tried in order: "int", then "java.lang.Integer", then the literal "integer".
		String rt = types.get("int");
		if (rt == null) rt = types.get(Integer.class.getName());
		return rt == null ? "integer" : rt;
	}

	private void warn(Field f, String msg) {
		String name = f.getDeclaringClass().getName() + "." + f.getName();
		warnOnce(name, "Field " + name + " " + msg);
	}

	private void warnOnce(String key, String msg) {
		if (warned.add(key)) logger.warning(msg);
	}
}
