/*
 * Checks what DefaultClassFieldMapper derives from sample classes: which fields are stored and in
 * which order, their SQL types, which values are references, the unique field and the recovery
 * annotations. Every mapper is given a proxy DatabaseConnection whose only answer is the type
 * mapping from derbyTypes(). Each other method the proxy gets returns null. Types come from that
 * map through getSQLFieldMap. A field of a class type instead gets the type of that class's own
 * identifier.
 */
package org.torbelor.core.data.database;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Mapping rules of {@link DefaultClassFieldMapper}.
 */
class DefaultClassFieldMapperTest {

	// ///////////////////////////////////////////////////////
	// sample classes
	// ///////////////////////////////////////////////////////

	static class Person {
		@PersistenceProperty(isUnique = true)
		private final String m_sName;
		private String passWd = "";
		/**
		 * Neither the transient visits nor the static count appears in any of the Customer maps
		 * below.
		 */
		private transient int visits = 0;
		static int count = 0;

		Person(String name) {
			m_sName = name;
		}
	}

	static class Stock {
	}

	interface Session {
	}

	/** like the videoautomat's AutomatUser */
	static class Customer extends Person {
		/**
		 * follow = false leaves stock out of every map, while session, with no annotation, is
		 * kept.
		 */
		@PersistenceProperty(follow = false)
		private Stock stock = new Stock();
		private Session session = null;

		/**
		 * The parameter name here is what getConstructionParameters returns; Person has no such
		 * constructor, so getConstructor gives null for it.
		 */
		@RecoveryConstructor(parameters = "m_sName")
		Customer(String name) {
			super(name);
		}
	}

	static class Category {
		/**
		 * autoAssign makes isKeyAutoAssigned true for this class.
		 */
		@PersistenceProperty(isUnique = true, autoAssign = true)
		private long id;
		private String name;
	}

	enum Color {
		RED
	}

	/**
	 * Only title through any are expected in the SQL map; date, color, numbers, letter and tags
	 * are not.
	 */
	static class Item {
		private String title;
		@PersistenceProperty(isLongString = true)
		private String text;
		private double price;
		private byte[] image;
		private Category category;
		private Person owner;
		private Object any;
		private Date date;
		private Color color;
		private int[] numbers;
		private char letter;
		private List<String> tags = new ArrayList<String>();
	}

	static class SpecialItem extends Item {
		/**
		 * Differs from the inherited title only by case; the subclass field replaces it and is
		 * listed last.
		 */
		private String TITLE;
	}

	/**
	 * Declared on an interface, yet found for the implementing class KeyedItem.
	 */
	@RecoveryProperty(initialize = false, implementationKey = String.class)
	interface Keyed {
	}

	static class KeyedItem implements Keyed {
		private String key;
	}

	/**
	 * An inner class, yet only x is expected among its relevant fields.
	 */
	class Inner {
		private int x;
	}

	/**
	 * Only the field declared here is kept; none of Thread's own fields are.
	 */
	static class Worker extends Thread {
		private long lastId;
	}

	// ///////////////////////////////////////////////////////
	// helpers
	// ///////////////////////////////////////////////////////

	/** the type mapping of the JavaDB connections */
	private static Map<String, String> derbyTypes() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("int", "integer");
		m.put("java.lang.Integer", "integer");
		m.put("long", "bigint");
		m.put("java.lang.Long", "bigint");
		m.put("java.lang.String", "varchar(1024)");
		m.put("LongString", "varchar(32000)");
		m.put("boolean", "smallint");
		m.put("java.lang.Boolean", "smallint");
		m.put("double", "float");
		m.put("java.lang.Double", "float");
		m.put("java.sql.Timestamp", "timestamp");
		m.put("[B", "blob");
		return m;
	}

	private static DatabaseConnection connection(final Map<String, String> types) {
		// Every method but getTypeMapping returns null, so the mapper may rely on nothing else
		// from the connection.
		return (DatabaseConnection) Proxy.newProxyInstance(DefaultClassFieldMapperTest.class.getClassLoader(), new Class<?>[] { DatabaseConnection.class },
				(proxy, method, args) -> method.getName().equals("getTypeMapping") ? types : null);
	}

	private static DefaultClassFieldMapper mapper() {
		DefaultClassFieldMapper m = new DefaultClassFieldMapper();
		m.setDataseConnection(connection(derbyTypes()));
		return m;
	}

	private static List<String> names(Iterable<Field> fields) {
		List<String> rt = new ArrayList<String>();
		for (Field f : fields)
			rt.add(f.getName());
		return rt;
	}

	// ///////////////////////////////////////////////////////
	// mapper
	// ///////////////////////////////////////////////////////

	@Test
	void inheritedFieldsAreStoredAndNotFollowedOnesAreNot() {
		DefaultClassFieldMapper m = mapper();
		// Fields of the superclass come before those of the subclass, in declaration order.
		assertEquals(List.of("m_sName", "passWd", "session"), new ArrayList<String>(m.getSQLFieldMap(Customer.class, null).keySet()));
		assertEquals(List.of("m_sName", "passWd", "session"), names(m.getRelevantFields(Customer.class)));
		assertEquals(List.of("m_sName", "passWd", "session"), names(m.getDistributionMap(Customer.class, null).keySet()));
		assertEquals("m_sName", m.getUniqueField(Customer.class).getName());
		assertFalse(m.isKeyAutoAssigned(Customer.class));
		assertArrayEquals(new String[] { "m_sName" }, m.getConstructionParameters(Customer.class));
		assertEquals(1, m.getConstructor(Customer.class).getParameterCount());
		assertNull(m.getConstructor(Person.class));
		assertArrayEquals(new String[0], m.getConstructionParameters(Person.class));
		assertEquals(List.of("x"), names(m.getRelevantFields(Inner.class)));
	}

	@Test
	void valuesAndReferencesGetTheirTypes() {
		DefaultClassFieldMapper m = mapper();
		Map<String, String> sql = m.getSQLFieldMap(Item.class, null);
		assertEquals(List.of("title", "text", "price", "image", "category", "owner", "any"), new ArrayList<String>(sql.keySet()));
		assertEquals("varchar(1024)", sql.get("title"));
		assertEquals("varchar(32000)", sql.get("text"));
		assertEquals("float", sql.get("price"));
		assertEquals("blob", sql.get("image"));
		// references: the type of the referenced class's identifier
		assertEquals("bigint", sql.get("category"));
		assertEquals("varchar(1024)", sql.get("owner"));
		assertEquals("integer", sql.get("any"));
		Map<String, Boolean> kinds = new HashMap<String, Boolean>();
		for (Map.Entry<Field, Boolean> e : m.getDistributionMap(Item.class, null).entrySet())
			kinds.put(e.getKey().getName(), e.getValue());
		// True marks a plain value and false a reference to another stored object.
		assertEquals(Map.of("title", true, "text", true, "price", true, "image", true, "category", false, "owner", false, "any", false), kinds);
		assertEquals("id", m.getUniqueField(Category.class).getName());
		assertTrue(m.isKeyAutoAssigned(Category.class));
		assertNull(m.getUniqueField(Item.class));
	}

	@Test
	void subclassFieldWinsOverSameNameIgnoringCase() {
		assertEquals(List.of("text", "price", "image", "category", "owner", "any", "TITLE"), new ArrayList<String>(mapper().getSQLFieldMap(SpecialItem.class, null).keySet()));
	}

	@Test
	void basicAndJdkTypesHaveNoFieldsAndNoUniqueField() {
		DefaultClassFieldMapper m = mapper();
		assertEquals("varchar(1024)", m.isBasicType(String.class));
		// isBasicType returns the mapped SQL type, or null for a class without an entry.
		assertEquals("bigint", m.isBasicType(long.class));
		assertNull(m.isBasicType(Item.class));
		// JDK classes, primitives, arrays, interfaces and enums have no stored fields and no
		// unique field.
		for (Class<?> c : new Class<?>[] { Thread.class, String.class, Object.class, int.class, int[].class, List.class, Color.class }) {
			assertNull(m.getUniqueField(c), c.getName());
			assertTrue(m.getSQLFieldMap(c, null).isEmpty(), c.getName());
			assertTrue(m.getRelevantFields(c).isEmpty(), c.getName());
		}
		// the persistence manager's worker thread is a host of a list
		assertNull(m.getUniqueField(Worker.class));
		assertEquals(List.of("lastId"), names(m.getRelevantFields(Worker.class)));
	}

	@Test
	void recoveryPropertyIsFoundOnInterfaces() {
		DefaultClassFieldMapper m = mapper();
		assertEquals(String.class, m.getImplementationKey(KeyedItem.class));
		assertFalse(m.initializeClass(KeyedItem.class));
		assertNull(m.getImplementationKey(Item.class));
		assertTrue(m.initializeClass(Item.class));
	}
}
