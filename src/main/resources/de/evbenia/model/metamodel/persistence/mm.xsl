<?xml version="1.0" encoding="utf-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="utf-8"/>

  <xsl:template match="/metaModel">
    <html>
      <head>
        <title>#metamodelname#</title>
      </head>
      <body>
        <h1>#metamodelname#</h1>
        <xsl:apply-templates select="type"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="type">
    <h2><xsl:value-of select="@name"/></h2>
    <xsl:if test="@description">
      <p><xsl:value-of select="@description"/></p>
    </xsl:if>
    <xsl:if test="property">
      <table border="1">
        <tr>
          <th>Property</th>
          <th>Type</th>
          <th>To many</th>
          <th>Values</th>
          <th>Description</th>
        </tr>
        <xsl:for-each select="property">
          <tr>
            <td><xsl:value-of select="@name"/></td>
            <td><xsl:value-of select="@typeRef"/></td>
            <td><xsl:value-of select="@toMany"/></td>
            <td><xsl:value-of select="@values"/></td>
            <td><xsl:value-of select="@description"/></td>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
