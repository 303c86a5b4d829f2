package com.aspose.cells;

public class PageSetup
{
}
