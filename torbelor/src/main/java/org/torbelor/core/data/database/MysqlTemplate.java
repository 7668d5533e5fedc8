/*
 * Describes the MySQL connection type with a fixed name, short and long descriptions, and the
 * cached image stored under the resource key that the connection also uses by default. newInstance
 * returns a fresh MysqlDatabaseConnection with default settings on each call.
 */
package org.torbelor.core.data.database;

import java.awt.image.BufferedImage;

import org.torbelor.core.ResourceManager;

public class MysqlTemplate implements DatabaseConnectionTemplate
{
	public MysqlTemplate()
	{
	}

	@Override
	public String getDescription()
	{
		return "MySQL 5.1 Database Connection";
	}

	@Override
	public BufferedImage getImage()
	{
		return ResourceManager.getInstance().getCachedImageRessource("png","image.mysql");	
	}

	@Override
	public String getName()
	{
		return "MySQL";
	}

	@Override
	public DatabaseConnection newInstance()
	{
		return new MysqlDatabaseConnection();
	}

	@Override
	public String getDeatiledDescription()
	{
		return "MySQL Database Connection\n\nThe MySQL\u00AE database has become the world's most popular open source database because of its consistent fast performance, high reliability and ease of use. It's used on every continent -- Yes, even Antarctica! -- by individual Web developers as well as many of the world's largest and fastest-growing organizations";
	}
	
}
